/*
 * Runs DigiPost against an in-memory DigipostServer that listens on a free local port. The server
 * knows sender 1000, holding the public half of a fresh RSA pair, and one person, Kari, so both
 * her fødselsnummer and the sender's organisation number own mailboxes. Each test sends through
 * DigiPost and then reads what the server stored in mailboxes or printQueue. The server is shared
 * by all tests and never cleared, so assertions look only at the last delivery in a box and never
 * at counts, which keeps the result independent of test order.
 */
package no.meldefen.digipost

import java.math.BigDecimal
import java.security.KeyPairGenerator
import java.time.ZonedDateTime
import no.digipost.api.client.representations.IdentificationResult.Outcome
import no.digipost.api.client.representations.MessageDelivery.Channel
import no.digipost.api.client.representations.NameAndAddress
import no.digipost.api.datatypes.types.invoice.Invoice
import no.digipost.api.server.Delivered
import no.digipost.api.server.DigipostServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DigiPostTest {

    /**
     * Held in the companion so it is built once for the class, while JUnit makes a new instance
     * for each test; every test adds to the same server.
     */
    companion object {
        const val PNR = "01017012345"
        const val ORGNR = "987654321"
        /**
         * The public key is registered for sender 1000 and the private key signs DigiPost's
         * requests; only this matching pair passes the server's signature check.
         */
        val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
        /**
         * Port 0 lets the system pick a free port; server.port then reads the port that was bound.
         */
        val server = DigipostServer(0).apply {
            addSender(1000, keys.public, ORGNR)
            // The server finds a person from a bare address by comparing full name, first address
            // line and postal code with this entry.
            addPerson(PNR, NameAndAddress("Kari Nordmann", "Storgata 1", null, "0155", "Oslo"))
        }
        val digiPost = DigiPost(DigiPostConfig("http://127.0.0.1:" + server.port, 1000, keys.private))
        /**
         * This address matches Kari's entry on name, street and postal code, so it reaches her
         * mailbox even without a number.
         */
        val kari = DigiPostAddress("Kari Nordmann", "Storgata 1", postalArea = "0155", city = "Oslo")
        /**
         * This address matches no registered person, so a letter to it has no mailbox and needs
         * the print fallback.
         */
        val stranger = DigiPostAddress("Ola Nordmann", "Lillegata 2", postalArea = "5003", city = "Bergen")
        /**
         * The invoice test compares these fields in order (link, due date, sum, account, KID) with
         * the Invoice on the delivered document.
         */
        val invoiceInfo = DigiPostInvoiceInfo("https://example.com/1", ZonedDateTime.now(), BigDecimal("499.00"), "12345678903", "001234")
    }

    /**
     * The content defaults to the subject, so letter("Vedtak") is expected back as "Vedtak" to
     * "Vedtak".
     */
    private fun letter(subject: String, text: String = subject) = DigiPostLetter(subject, text.byteInputStream())

    /** The subject and content of every document of the last message delivered to the given mailbox or queue. */
    private fun last(box: List<Delivered>) = box.last().let { delivered ->
        (listOf(delivered.message.primaryDocument) + delivered.message.attachments)
            .map { it.subject to String(delivered.contents.getValue(it.uuid)) }
    }

    @Test
    fun `search and searchOrg identify Digipost users, and a malformed number is invalid`() {
        assertEquals(Outcome.DIGIPOST, digiPost.search(PNR).result)
        assertEquals(Outcome.DIGIPOST, digiPost.searchOrg(ORGNR).result)
        // Eleven digits with no mailbox gives UNIDENTIFIED; the next line has only ten digits and
        // the one after has a letter, so both are INVALID.
        assertEquals(Outcome.UNIDENTIFIED, digiPost.search("02027012345").result)
        assertEquals(Outcome.INVALID, digiPost.search("0101701234").result)
        assertEquals(Outcome.INVALID, digiPost.searchOrg("98765432X").result)
    }

    @Test
    fun `sendAdHocLetter reaches the user at that name and address`() {
        // No number is given, so the server has to find Kari by name and address before it can
        // deliver to her PNR mailbox.
        assertEquals(Channel.DIGIPOST, digiPost.sendAdHocLetter(kari, primary = letter("Brev", "hei")).channel)
        assertEquals(listOf("Brev" to "hei"), last(server.mailboxes.getValue(PNR)))
    }

    @Test
    fun `sendAdHocLetterToPersonnummer and sendGjenpartToPersonnummer reach the person`() {
        digiPost.sendAdHocLetterToPersonnummer(kari, PNR, primary = letter("Vedtak"))
        // Each send is checked right after it is made, because last() only sees the newest
        // delivery in the box.
        assertEquals(listOf("Vedtak" to "Vedtak"), last(server.mailboxes.getValue(PNR)))
        digiPost.sendGjenpartToPersonnummer(kari, PNR, primary = letter("Gjenpart"))
        assertEquals(listOf("Gjenpart" to "Gjenpart"), last(server.mailboxes.getValue(PNR)))
    }

    @Test
    fun `sendAdHocLetterToOrgnr and sendGjenpartToOrgnr reach the organisation, and readInbox shows them`() {
        digiPost.sendAdHocLetterToOrgnr(stranger, ORGNR, primary = letter("Melding"))
        assertEquals(listOf("Melding" to "Melding"), last(server.mailboxes.getValue(ORGNR)))
        digiPost.sendGjenpartToOrgnr(stranger, ORGNR, primary = letter("Kopi", "kopi"))
        assertEquals(listOf("Kopi" to "kopi"), last(server.mailboxes.getValue(ORGNR)))
        // The inbox lists the documents in the sender's own organisation mailbox in delivery
        // order, so its last entry is the copy sent just before.
        val read = digiPost.readInbox().documents.last()
        assertEquals(Triple("Kopi", 1000L, "kopi"), Triple(read.subject, read.sender, String(read.content)))
    }

    @Test
    fun `sendInvoiceToPersonnummer and sendInvoiceToOrgnr carry the invoice with its link`() {
        digiPost.sendInvoiceToPersonnummer(kari, PNR, invoiceInfo, primary = letter("Faktura"))
        val invoice = server.mailboxes.getValue(PNR).last().message.primaryDocument.dataType as Invoice
        assertEquals(Invoice(invoiceInfo.link, invoiceInfo.dueDate, invoiceInfo.sum, invoiceInfo.account, invoiceInfo.kid), invoice)
        digiPost.sendInvoiceToOrgnr(stranger, ORGNR, invoiceInfo, primary = letter("Faktura"))
        // The same invoiceInfo went to both recipients, so the organisation's invoice must equal
        // the person's.
        assertEquals(invoice, server.mailboxes.getValue(ORGNR).last().message.primaryDocument.dataType)
    }

    @Test
    fun `someone not in Digipost gets the letter on paper with fallbackPrint, and is refused without it`() {
        // The stranger has no mailbox, so fallbackPrint sends the letter to the print queue under
        // the name given in the address.
        assertEquals(Channel.PRINT, digiPost.sendAdHocLetter(stranger, primary = letter("Papir"), fallbackPrint = true).channel)
        assertEquals("Ola Nordmann", server.printQueue.last().print!!.recipient.name)
        assertEquals("Example AS", server.printQueue.last().print!!.returnAddress.name)
        // A well-formed number that owns no mailbox also falls back to print.
        digiPost.sendAdHocLetterToPersonnummer(stranger, "02027012345", primary = letter("Papir 2"), fallbackPrint = true)
        assertEquals(listOf("Papir 2" to "Papir 2"), last(server.printQueue))
        val refused = assertThrows<IllegalStateException> { digiPost.sendAdHocLetter(stranger, primary = letter("Ingen")) }
        // With no mailbox and no print details the server answers 422, and the client raises
        // IllegalStateException with a message that starts with the status code.
        assertEquals("422", refused.message!!.take(3))
    }

    @Test
    fun `the e-mail notification is carried with its time`() {
        // Two hours ahead; the exact ZonedDateTime must come back as the notification's only
        // listed time.
        val at = ZonedDateTime.now().plusHours(2)
        digiPost.sendAdHocLetterToPersonnummer(kari, PNR, DigiPostEmailInfo("kari@example.com", "Post", "Les den", at), letter("Brev"))
        val notification = server.mailboxes.getValue(PNR).last().message.primaryDocument.emailNotification!!
        assertEquals("kari@example.com", notification.emailAddress)
        assertEquals(listOf(at), notification.at.map { it.time })
    }

    @Test
    fun `attachments arrive in the order given, each with its own content, even under the same subject`() {
        // Given by position: no e-mail notice, the primary letter, no print fallback, then two
        // attachments with the same subject that stay apart because contents are keyed by document
        // id.
        digiPost.sendAdHocLetterToPersonnummer(
            kari, PNR, null, letter("Brev"), false, letter("Vedlegg", "første"), letter("Vedlegg", "andre")
        )
        assertEquals(listOf("Brev" to "Brev", "Vedlegg" to "første", "Vedlegg" to "andre"), last(server.mailboxes.getValue(PNR)))
    }

    @Test
    fun `a key that is not the sender's is refused`() {
        // This key is never registered, so its signature fails the check against sender 1000's
        // public key and the server answers 403.
        val otherKey = KeyPairGenerator.getInstance("RSA").genKeyPair().private
        val other = DigiPost(DigiPostConfig("http://127.0.0.1:" + server.port, 1000, otherKey))
        assertEquals("403", assertThrows<IllegalStateException> { other.search(PNR) }.message!!.take(3))
    }
}
