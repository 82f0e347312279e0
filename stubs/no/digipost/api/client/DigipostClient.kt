// Stand-in for the Digipost API client library: the client, its configuration and the sender ids.
package no.digipost.api.client

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.UUID
import no.digipost.api.client.delivery.OngoingDelivery
import no.digipost.api.client.representations.Document
import no.digipost.api.client.representations.Identification
import no.digipost.api.client.representations.IdentificationResult
import no.digipost.api.client.representations.Message
import no.digipost.api.client.representations.MessageDelivery
import no.digipost.api.client.representations.inbox.Inbox
import no.digipost.api.client.security.Signer

data class SenderId(val id: Long) {
    fun asBrokerId() = BrokerId(id)

    companion object {
        fun of(id: Long) = SenderId(id)
    }
}

data class BrokerId(val id: Long)

class DigipostClientConfig(val digipostApiUri: URI) {
    class Builder {
        private lateinit var digipostApiUri: URI

        fun digipostApiUri(uri: URI) = apply { digipostApiUri = uri }

        fun build() = DigipostClientConfig(digipostApiUri)
    }

    companion object {
        fun newConfiguration() = Builder()
    }
}

/**
 * Every call is one HTTP request, signed with the broker's key; bodies are Java-serialized.
 */
class DigipostClient(private val config: DigipostClientConfig, private val brokerId: BrokerId, private val signer: Signer) {

    private val http = HttpClient.newHttpClient()

    fun identifyRecipient(identification: Identification): IdentificationResult = call("identification", identification)

    fun getInbox(senderId: SenderId): Inbox = call("inbox/${senderId.id}", null)

    /**
     * The contents are read when added, keyed by document id, and sent with the message.
     */
    fun createMessage(message: Message): OngoingDelivery.SendableWithPrintFallback =
        object : OngoingDelivery.SendableWithPrintFallback {
            private val contents = LinkedHashMap<UUID, ByteArray>()

            override fun addContent(document: Document, content: InputStream) =
                apply { contents[document.uuid] = content.readAllBytes() }

            override fun send(): MessageDelivery = call("messages", message to contents)
        }

    private fun <T> call(path: String, body: Serializable?): T {
        val bytes = body?.let { ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { o -> o.writeObject(it) } }.toByteArray() }
            ?: ByteArray(0)
        val uri = URI.create("${config.digipostApiUri.toString().trimEnd('/')}/$path")
        val request = HttpRequest.newBuilder(uri)
            .header("X-Sender-Id", brokerId.id.toString())
            .header("X-Signature", Base64.getEncoder().encodeToString(signer.sign(uri.path.toByteArray() + bytes)))
            .method(if (body == null) "GET" else "POST", HttpRequest.BodyPublishers.ofByteArray(bytes))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofByteArray())
        // A non-2xx status throws IllegalStateException whose message begins with the status code;
        // the real client reports such failures with its own DigipostClientException instead.
        check(response.statusCode() in 200..299) { "${response.statusCode()} ${String(response.body())}" }
        @Suppress("UNCHECKED_CAST")
        return ObjectInputStream(response.body().inputStream()).readObject() as T
    }
}
