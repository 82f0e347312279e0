// Stand-in for the Digipost API server: senders, users with their mailboxes and a print queue, in memory.
package no.digipost.api.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetSocketAddress
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import java.util.UUID
import no.digipost.api.client.representations.Identification
import no.digipost.api.client.representations.IdentificationResult
import no.digipost.api.client.representations.IdentificationResult.Outcome
import no.digipost.api.client.representations.Message
import no.digipost.api.client.representations.MessageDelivery
import no.digipost.api.client.representations.MessageDelivery.Channel
import no.digipost.api.client.representations.NameAndAddress
import no.digipost.api.client.representations.PrintDetails
import no.digipost.api.client.representations.inbox.Inbox
import no.digipost.api.client.representations.inbox.InboxDocument

/** A message as it arrived, with its documents' contents by document id. */
class Delivered(val sender: Long, val message: Message, val contents: Map<UUID, ByteArray>, val print: PrintDetails?)

/** Bound to 127.0.0.1 on the given port, 0 picking a free one. */
class DigipostServer(port: Int) {

    private class Refused(val status: Int, message: String) : Exception(message)

    /** sender id → its public key and the organisation number of its own account */
    private val senders = HashMap<Long, Pair<PublicKey, String>>()

    private val persons = HashMap<String, NameAndAddress>()

    /** The Digipost users, persons by fødselsnummer and organisations by organisation number. */
    val mailboxes = HashMap<String, MutableList<Delivered>>()

    val printQueue = mutableListOf<Delivered>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/", ::handle)
        start()
    }

    val port get() = server.address.port

    fun addSender(id: Long, key: PublicKey, organisationNumber: String) {
        senders[id] = key to organisationNumber
        mailboxes.getOrPut(organisationNumber) { mutableListOf() }
    }

    fun addPerson(fødselsnummer: String, nameAndAddress: NameAndAddress) {
        persons[fødselsnummer] = nameAndAddress
        mailboxes.getOrPut(fødselsnummer) { mutableListOf() }
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            200 to ByteArrayOutputStream().also { ObjectOutputStream(it).use { o -> o.writeObject(answer(exchange)) } }.toByteArray()
        } catch (e: Refused) {
            e.status to e.message!!.toByteArray()
        }
        exchange.sendResponseHeaders(status, answer.size.toLong())
        exchange.responseBody.use { it.write(answer) }
    }

    private fun answer(exchange: HttpExchange): Any {
        val sender = exchange.requestHeaders.getFirst("X-Sender-Id")?.toLongOrNull()
        val (key, organisationNumber) = senders[sender] ?: throw Refused(403, "Unknown sender $sender")
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readAllBytes()
        val signature = Base64.getDecoder().decode(exchange.requestHeaders.getFirst("X-Signature") ?: "")
        val verified = Signature.getInstance("SHA256withRSA").run {
            initVerify(key); update(path.toByteArray()); update(body); verify(signature)
        }
        if (!verified) throw Refused(403, "The signature is not that of sender $sender")
        val request = if (body.isEmpty()) null else ObjectInputStream(body.inputStream()).readObject()
        return when {
            path == "/identification" -> identify(request as Identification)
            path == "/messages" -> @Suppress("UNCHECKED_CAST") deliver(sender!!, request as Pair<Message, Map<UUID, ByteArray>>)
            path == "/inbox/$sender" -> Inbox(mailboxes.getValue(organisationNumber).flatMap { delivered ->
                (listOf(delivered.message.primaryDocument) + delivered.message.attachments)
                    .map { InboxDocument(it.subject, delivered.sender, delivered.contents.getValue(it.uuid)) }
            })
            else -> throw Refused(404, "No such resource: $path")
        }
    }

    private fun identify(identification: Identification): IdentificationResult {
        val (number, digits) = identification.personalIdentificationNumber?.let { it.value to 11 }
            ?: (identification.organisationNumber!!.value to 9)
        return IdentificationResult(
            when {
                // Only the digit count is checked here; fødselsnumre and organisation numbers also
                // carry a mod-11 check digit, which this stub does not test.
                !number.matches(Regex("\\d{$digits}")) -> Outcome.INVALID
                number in mailboxes -> Outcome.DIGIPOST
                else -> Outcome.UNIDENTIFIED
            }
        )
    }

    private fun deliver(sender: Long, request: Pair<Message, Map<UUID, ByteArray>>): MessageDelivery {
        val (message, contents) = request
        val recipient = message.recipient
        val number = recipient.personalIdentificationNumber?.value ?: recipient.organisationNumber?.value
            ?: recipient.nameAndAddress?.let { wanted ->
                persons.entries.firstOrNull { (_, it) ->
                    it.fullName == wanted.fullName && it.addressline1 == wanted.addressline1 && it.postalCode == wanted.postalCode
                }?.key
            }
        val print = recipient.printDetails ?: message.printDetails
        val delivered = Delivered(sender, message, contents, print)
        val mailbox = number?.let { mailboxes[it] }
        val channel = when {
            mailbox != null -> Channel.DIGIPOST.also { mailbox += delivered }
            print != null -> Channel.PRINT.also { printQueue += delivered }
            else -> throw Refused(422, "The recipient is not a Digipost user and the message has no print details")
        }
        return MessageDelivery(message.messageId, channel)
    }
}
