/*
 * Starts a DigipostServer on a free port, registers sender 1000 with a fresh RSA key and Kari as a
 * Digipost user, then prints the results of a search, a letter with an e-mail notice and an
 * attachment, an invoice, a print-fallback letter to an unregistered person and a copy to the
 * sender's own organisation. Finally it lists that organisation's inbox and stops the server. The
 * inbox read has to follow the copy, because the inbox is that organisation's mailbox.
 */
package no.meldefen.digipost

import java.math.BigDecimal
import java.security.KeyPairGenerator
import java.time.ZonedDateTime
import no.digipost.api.client.representations.NameAndAddress
import no.digipost.api.server.DigipostServer

/**
 * Runs a handful of jobs against the stand-in Digipost API server on a free port.
 */
fun main() {
    val server = DigipostServer(0)
    val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
    server.addSender(1000, keys.public, "987654321")
    server.addPerson("01017012345", NameAndAddress("Kari Nordmann", "Storgata 1", null, "0155", "Oslo"))
    val digiPost = DigiPost(DigiPostConfig("http://127.0.0.1:" + server.port, 1000, keys.private))
    val kari = DigiPostAddress("Kari Nordmann", "Storgata 1", postalArea = "0155", city = "Oslo")
    fun letter(subject: String) = DigiPostLetter(subject, "$subject, as PDF".byteInputStream())

    println("search: " + digiPost.search("01017012345"))
    println("letter: " + digiPost.sendAdHocLetterToPersonnummer(
        kari, "01017012345", DigiPostEmailInfo("kari@example.com", "Nytt brev", "Du har post"),
        letter("Vedtak"), false, letter("Vedlegg")
    ))
    println("invoice: " + digiPost.sendInvoiceToPersonnummer(
        kari, "01017012345",
        DigiPostInvoiceInfo("https://example.com/faktura/1", ZonedDateTime.now().plusDays(14), BigDecimal("499.00"), "12345678903", "0012345678"),
        primary = letter("Faktura")
    ))
    // Ola matches no registered person, so the letter comes back on the PRINT channel.
    println("print fallback: " + digiPost.sendAdHocLetter(
        DigiPostAddress("Ola Nordmann", "Lillegata 2", postalArea = "5003", city = "Bergen"),
        primary = letter("Brev på papir"), fallbackPrint = true
    ))
    println("to own organisation: " + digiPost.sendGjenpartToOrgnr(kari, "987654321", primary = letter("Gjenpart")))
    digiPost.readInbox().documents.forEach { println("inbox: ${it.subject} from ${it.sender}: ${String(it.content)}") }
    server.stop()
}
