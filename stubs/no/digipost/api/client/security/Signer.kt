// Stand-in for the Digipost API client library: signs requests with the sender's private key.
package no.digipost.api.client.security

import java.security.PrivateKey
import java.security.Signature

class Signer private constructor(private val key: PrivateKey) {
    fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withRSA").run { initSign(key); update(data); sign() }

    companion object {
        fun using(key: PrivateKey) = Signer(key)
    }
}
