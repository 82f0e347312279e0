package no.meldefen.digipost

import java.security.PrivateKey

/**
 * @property host the host address of the digipost api
 * @property sender the id of the sender
 * @property key the private key of the sender
 * */
data class DigiPostConfig(
    val host: String,
    val sender: Long,
    val key: PrivateKey
)
