/*
 * Sends letters and invoices through the Digipost API, looks up recipients by personal or
 * organisation number, and reads the sender's inbox. The client is set up once from
 * DigiPostConfig: the sender ID, a signer built from the key, and the API URI. Each public send
 * method first builds print details from the postal address. It then gives sendLetter or
 * sendInvoice a lambda that sets the recipient, adding the print details only when fallbackPrint
 * is true. Those helpers build the primary and attachment Documents and hand off to send. In send,
 * the recipient must be set before the message is built, and content streams are added only after
 * createMessage.
 */
package no.meldefen.digipost

import java.io.InputStream
import java.net.URI
import java.util.UUID
import java.util.UUID.randomUUID
import no.digipost.api.client.DigipostClient
import no.digipost.api.client.DigipostClientConfig
import no.digipost.api.client.SenderId
import no.digipost.api.client.delivery.OngoingDelivery
import no.digipost.api.client.representations.Document
import no.digipost.api.client.representations.EmailNotification
import no.digipost.api.client.representations.Identification
import no.digipost.api.client.representations.IdentificationResult
import no.digipost.api.client.representations.ListedTime
import no.digipost.api.client.representations.Message
import no.digipost.api.client.representations.MessageDelivery
import no.digipost.api.client.representations.MessageRecipient
import no.digipost.api.client.representations.NorwegianAddress
import no.digipost.api.client.representations.OrganisationNumber
import no.digipost.api.client.representations.PersonalIdentificationNumber
import no.digipost.api.client.representations.PrintDetails
import no.digipost.api.client.representations.PrintRecipient
import no.digipost.api.client.representations.inbox.Inbox
import no.digipost.api.client.security.Signer
import no.digipost.api.datatypes.DataType
import no.digipost.api.datatypes.types.invoice.Invoice

/**
 * All configuration is read once in the constructor, so changing DigiPostConfig afterwards has no
 * effect on an existing instance.
 */
class DigiPost(config: DigiPostConfig) {

    private val senderId = SenderId.of(config.sender)

    private val signer = Signer.using(config.key)

    /**
     * The sender's own ID, converted with asBrokerId, is passed as the broker, so the account
     * signed for by signer submits its own messages.
     */
    private val client = DigipostClient(
        DigipostClientConfig.newConfiguration()
            .digipostApiUri(URI.create(config.host))
            .build(), senderId.asBrokerId(), signer
    )

    /**
     * This fixed return address goes into every print job that buildPrintJob creates.
     */
    private val defaultMeldefenReturnAddress =
        PrintRecipient("Example AS", NorwegianAddress("Eksempelgata 1", "0000", "Eksempelby"))

    /**
     * Search for a person by personal identification number.
     */
    fun search(pnr: String): IdentificationResult =
        client.identifyRecipient(Identification(PersonalIdentificationNumber(pnr)))

    /**
     *  Search for an organisation by organisation number.
     */
    fun searchOrg(orgNr: String): IdentificationResult =
        client.identifyRecipient(Identification(OrganisationNumber(orgNr)))

    /**
     * Sends a letter to an "ad-hoc" address
     */
    fun sendAdHocLetter(
        address: DigiPostAddress,
        emailInfo: DigiPostEmailInfo? = null,
        primary: DigiPostLetter,
        fallbackPrint: Boolean = false,
        vararg attachments: DigiPostLetter
    ) = buildPrintJob(address).let { print ->
        sendLetter(primary, attachments, emailInfo) { builder ->
            if (fallbackPrint) {
                // The recipient comes from address.toDigipost() in both branches; the branches
                // differ only in whether print details are added.
                builder.recipient(address.toDigipost())
                // The print details are set on the builder itself rather than wrapped with an
                // identifier in a MessageRecipient, as the other send methods do.
                builder.printDetails(print)
            } else {
                // Without fallbackPrint, the print details built above are not passed on.
                builder.recipient(address.toDigipost())
            }
        }
    }

    /**
     * Sends a letter to a personnummer, with the address as print fallback.
     */
    fun sendAdHocLetterToPersonnummer(
        address: DigiPostAddress,
        personnummer: String,
        emailInfo: DigiPostEmailInfo? = null,
        primary: DigiPostLetter,
        fallbackPrint: Boolean = false,
        vararg attachments: DigiPostLetter
    ) = PersonalIdentificationNumber(personnummer).let { pin ->
        buildPrintJob(address).let { print ->
            sendLetter(primary, attachments, emailInfo) { builder ->
                if (fallbackPrint) {
                    // Pairing the number with print details in a MessageRecipient gives the
                    // message a postal route as well as the digital one.
                    builder.recipient(MessageRecipient(pin, print))
                } else {
                    // Digital delivery only; the print details built above are not used here.
                    builder.recipient(pin)
                }
            }
        }
    }

    /**
     * Sends a letter to an orgnr, with the address as print fallback.
     */
    fun sendAdHocLetterToOrgnr(
        address: DigiPostAddress,
        orgnr: String,
        emailInfo: DigiPostEmailInfo? = null,
        primary: DigiPostLetter,
        fallbackPrint: Boolean = false,
        vararg attachments: DigiPostLetter
    ) = OrganisationNumber(orgnr).let { organisationNumber ->
        buildPrintJob(address).let { print ->
            sendLetter(primary, attachments, emailInfo) { builder ->
                if (fallbackPrint) {
                    // Same pairing as for a personal number, keyed on the organisation number.
                    builder.recipient(MessageRecipient(organisationNumber, print))
                } else {
                    // Digital delivery only, to the organisation number.
                    builder.recipient(organisationNumber)
                }
            }
        }
    }


    /**
     * Sends Gjenpart to a user with given pnr
     */
    fun sendGjenpartToPersonnummer(
        address: DigiPostAddress,
        personnummer: String,
        emailInfo: DigiPostEmailInfo? = null,
        primary: DigiPostLetter,
        fallbackPrint: Boolean = false,
        vararg attachments: DigiPostLetter
    ) = PersonalIdentificationNumber(personnummer).let { pin ->
        buildPrintJob(address).let { print ->
            sendLetter(primary, attachments, emailInfo) { builder ->
                if (fallbackPrint) {
                    // Builds the same recipient as sendAdHocLetterToPersonnummer; the two methods
                    // share the same code path.
                    builder.recipient(MessageRecipient(pin, print))
                } else {
                    // Without fallbackPrint, only the personal number is set.
                    builder.recipient(pin)
                }
            }
        }
    }

    /**
     * Sends invoice to a user with given pnr
     */
    fun sendInvoiceToPersonnummer(
        address: DigiPostAddress,
        personnummer: String,
        invoiceInfo: DigiPostInvoiceInfo,
        emailInfo: DigiPostEmailInfo? = null,
        primary: DigiPostLetter,
        fallbackPrint: Boolean = false,
        vararg attachments: DigiPostLetter
    ) = PersonalIdentificationNumber(personnummer).let { pin ->
        buildPrintJob(address).let { print ->
            sendInvoice(primary, attachments, invoiceInfo, emailInfo) { builder ->
                if (fallbackPrint) {
                    // The recipient setup matches the letter methods; only the document content
                    // differs, because it goes through sendInvoice.
                    builder.recipient(MessageRecipient(pin, print))
                } else {
                    // Digital-only invoice to the personal number.
                    builder.recipient(pin)
                }
            }
        }
    }

    /**
     *  Sends Gjenpart to a user with given orgnr
     */
    fun sendGjenpartToOrgnr(
        address: DigiPostAddress,
        orgnr: String,
        emailInfo: DigiPostEmailInfo? = null,
        primary: DigiPostLetter,
        fallbackPrint: Boolean = false,
        vararg attachments: DigiPostLetter
    ) = OrganisationNumber(orgnr).let { organisationNumber ->
        buildPrintJob(address).let { print ->
            sendLetter(primary, attachments, emailInfo) { builder ->
                if (fallbackPrint) {
                    // Same as sendAdHocLetterToOrgnr: the organisation number plus print details.
                    builder.recipient(MessageRecipient(organisationNumber, print))
                } else {
                    // Without fallbackPrint, only the organisation number is set.
                    builder.recipient(organisationNumber)
                }
            }
        }
    }

    /**
     *  Sends invoice to a user with given orgnr
     */
    fun sendInvoiceToOrgnr(
        address: DigiPostAddress,
        orgnr: String,
        invoiceInfo: DigiPostInvoiceInfo,
        emailInfo: DigiPostEmailInfo? = null,
        primary: DigiPostLetter,
        fallbackPrint: Boolean = false,
        vararg attachments: DigiPostLetter
    ) = OrganisationNumber(orgnr).let { organisationNumber ->
        buildPrintJob(address).let { print ->
            sendInvoice(primary, attachments, invoiceInfo, emailInfo) { builder ->
                if (fallbackPrint) {
                    // The invoice goes to the organisation number, with the print route attached.
                    builder.recipient(MessageRecipient(organisationNumber, print))
                } else {
                    // Digital-only invoice to the organisation number.
                    builder.recipient(organisationNumber)
                }
            }
        }
    }

    /**
     * Returns the inbox of the sender account.
     */
    fun readInbox(): Inbox =
        client.getInbox(senderId)

    /**
     * Constructs sendletter document and send it
     */
    private fun sendLetter(
        primary: DigiPostLetter,
        attachments: Array<out DigiPostLetter>,
        emailInfo: DigiPostEmailInfo? = null,
        recipientSetter: (Message.MessageBuilder) -> Unit
    ): MessageDelivery {

        // The same UUID is used both as the primary document's ID and, in send, as the message ID.
        val uuid = randomUUID()

        // With no emailInfo, notificationInfo stays null and the document carries no email
        // notification.
        val notificationInfo = emailInfo?.let {
            // A single ListedTime built from emailInfo.at schedules one notification at that time.
            EmailNotification(it.email, it.subject, it.text, listOf(ListedTime(it.at)))
        }


        // The trailing cast of null to DataType? makes Kotlin pick the constructor overload whose
        // last parameter is a DataType, so a letter carries no structured data.
        val primaryDocument = Document(
            uuid, primary.subject, primary.fileType, null, null, notificationInfo, null, null, null,
            null as DataType?
        )

        // With no attachments this gives an empty map, and send then skips setting attachments on
        // the builder.
        val attachmentsDocument = attachments.map {
            // Each attachment gets its own random UUID. Its content stream is kept as the map
            // value so that send can add it after the message is created.
            Document(randomUUID(), it.subject, it.fileType) to it.content
        }.toMap()

        // primary is passed along only so that send can attach its content stream.
        return send(uuid, primaryDocument, recipientSetter, attachmentsDocument, primary)
    }

    /**
     * Constructs invoice and send it
     */
    private fun sendInvoice(
        primary: DigiPostLetter,
        attachments: Array<out DigiPostLetter>,
        invoiceInfo: DigiPostInvoiceInfo,
        emailInfo: DigiPostEmailInfo? = null,
        recipientSetter: (Message.MessageBuilder) -> Unit
    ): MessageDelivery {

        // As in sendLetter, this UUID identifies both the message and its primary document.
        val uuid = randomUUID()

        // Link, due date, sum, account and KID come from invoiceInfo.
        val invoice = Invoice(invoiceInfo.link, invoiceInfo.dueDate, invoiceInfo.sum, invoiceInfo.account, invoiceInfo.kid)

        // Built the same way as in sendLetter: one notification at emailInfo.at, or none when
        // emailInfo is null.
        val notificationInfo = emailInfo?.let {
            EmailNotification(it.email, it.subject, it.text, listOf(ListedTime(it.at)))
        }

        // The same constructor call as in sendLetter, except that the Invoice fills the last
        // parameter, so the primary document carries invoice data.
        val primaryDocument = Document(
            uuid, primary.subject, primary.fileType, null, null, notificationInfo, null, null, null,
            invoice
        )

        // Attachments are plain documents with fresh UUIDs; only the primary document carries the
        // invoice.
        val attachmentsDocument = attachments.map {
            Document(randomUUID(), it.subject, it.fileType) to it.content
        }.toMap()

        // Both sendLetter and sendInvoice end in this shared step.
        return send(uuid, primaryDocument, recipientSetter, attachmentsDocument, primary)
    }

    /**
     * Building and sending the message to DigiPost
     */
    private fun send(
        uuid: UUID, primaryDocument: Document,
        recipientSetter: (Message.MessageBuilder) -> Unit,
        attachmentsDocument: Map<Document, InputStream>,
        primary: DigiPostLetter
    ): MessageDelivery {


        // uuid must be the same one used as primaryDocument's ID, so the message and its primary
        // document share an identifier.
        val messageBuilder = Message.newMessage(uuid, primaryDocument)

        // The caller's lambda takes the builder as its argument. It sets the recipient and, for
        // ad-hoc letters, the print details.
        recipientSetter(messageBuilder)

        // The attachment documents are declared on the message here; their contents are added
        // after createMessage.
        if (attachmentsDocument.isNotEmpty()) {
            messageBuilder.attachments(attachmentsDocument.keys)
        }

        // Building must come after recipientSetter and the attachment list, because the built
        // message is what createMessage receives.
        val message = messageBuilder.build()

        // The primary content is added first. The result is cast to SendableWithPrintFallback, and
        // that type provides the addContent calls for attachments and send.
        val clientRequest = client.createMessage(message)
            .addContent(primaryDocument, primary.content) as OngoingDelivery.SendableWithPrintFallback

        // Each stream is added under the same Document key that was listed as an attachment on the
        // message.
        attachmentsDocument.forEach { (k, v) -> clientRequest.addContent(k, v) }

        // Returns the MessageDelivery from the client's send call.
        return clientRequest.send()
    }

    /**
     * Built by every public send method, whether or not the lambda uses it. It prints in colour
     * and returns undeliverable mail to defaultMeldefenReturnAddress.
     */
    private fun buildPrintJob(address: DigiPostAddress) = PrintDetails(
        PrintRecipient(
            address.fullName,
            NorwegianAddress(address.adresseLineOne, address.adresseLineTwo, address.postalArea, address.city)
        ),
        defaultMeldefenReturnAddress,
        PrintDetails.PrintColors.COLORS,
        PrintDetails.NondeliverableHandling.RETURN_TO_SENDER
    )
}
