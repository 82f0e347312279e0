// Stand-in for the Digipost API client library: the messages, recipients and results it sends and receives.
package no.digipost.api.client.representations

import java.io.Serializable
import java.time.ZonedDateTime
import java.util.UUID
import no.digipost.api.datatypes.DataType

enum class FileType { PDF }

data class ListedTime(val time: ZonedDateTime) : Serializable

data class EmailNotification(val emailAddress: String, val subject: String, val text: String, val at: List<ListedTime>) : Serializable

/**
 * The parameters this project always passes as null take nothing else.
 */
class Document(
    val uuid: UUID, val subject: String, val fileType: FileType, unused4: Nothing?, unused5: Nothing?,
    val emailNotification: EmailNotification?, unused7: Nothing?, unused8: Nothing?, unused9: Nothing?,
    val dataType: DataType?
) : Serializable {
    constructor(uuid: UUID, subject: String, fileType: FileType) :
        this(uuid, subject, fileType, null, null, null, null, null, null, null)
}

data class PersonalIdentificationNumber(val value: String) : Serializable

data class OrganisationNumber(val value: String) : Serializable

data class Identification(
    val personalIdentificationNumber: PersonalIdentificationNumber?,
    val organisationNumber: OrganisationNumber?
) : Serializable {
    constructor(personalIdentificationNumber: PersonalIdentificationNumber) : this(personalIdentificationNumber, null)
    constructor(organisationNumber: OrganisationNumber) : this(null, organisationNumber)
}

data class IdentificationResult(val result: Outcome) : Serializable {
    enum class Outcome { DIGIPOST, UNIDENTIFIED, INVALID }
}

data class NameAndAddress(
    val fullName: String, val addressline1: String, val addressline2: String?, val postalCode: String, val city: String
) : Serializable

data class NorwegianAddress(val addressline1: String, val addressline2: String?, val postalCode: String, val city: String) :
    Serializable {
    constructor(addressline1: String, postalCode: String, city: String) : this(addressline1, null, postalCode, city)
}

data class PrintRecipient(val name: String, val address: NorwegianAddress) : Serializable

data class PrintDetails(
    val recipient: PrintRecipient,
    val returnAddress: PrintRecipient,
    val colors: PrintColors,
    val nondeliverableHandling: NondeliverableHandling
) : Serializable {
    enum class PrintColors { COLORS }

    enum class NondeliverableHandling { RETURN_TO_SENDER }
}

data class MessageRecipient(
    val personalIdentificationNumber: PersonalIdentificationNumber? = null,
    val organisationNumber: OrganisationNumber? = null,
    val nameAndAddress: NameAndAddress? = null,
    val printDetails: PrintDetails? = null
) : Serializable {
    constructor(personalIdentificationNumber: PersonalIdentificationNumber, printDetails: PrintDetails) :
        this(personalIdentificationNumber, null, null, printDetails)
    constructor(organisationNumber: OrganisationNumber, printDetails: PrintDetails) :
        this(null, organisationNumber, null, printDetails)
}

class Message(
    val messageId: UUID,
    val recipient: MessageRecipient,
    val printDetails: PrintDetails?,
    val primaryDocument: Document,
    val attachments: List<Document>
) : Serializable {
    class MessageBuilder(private val messageId: UUID, private val primaryDocument: Document) {
        private lateinit var recipient: MessageRecipient
        private var printDetails: PrintDetails? = null
        private var attachments = listOf<Document>()

        fun recipient(recipient: MessageRecipient) = apply { this.recipient = recipient }

        fun recipient(pin: PersonalIdentificationNumber) = recipient(MessageRecipient(personalIdentificationNumber = pin))

        fun recipient(orgNumber: OrganisationNumber) = recipient(MessageRecipient(organisationNumber = orgNumber))

        fun recipient(nameAndAddress: NameAndAddress) = recipient(MessageRecipient(nameAndAddress = nameAndAddress))

        fun printDetails(printDetails: PrintDetails) = apply { this.printDetails = printDetails }

        fun attachments(attachments: Collection<Document>) = apply { this.attachments = attachments.toList() }

        fun build() = Message(messageId, recipient, printDetails, primaryDocument, attachments)
    }

    companion object {
        fun newMessage(messageId: UUID, primaryDocument: Document) = MessageBuilder(messageId, primaryDocument)
    }
}

data class MessageDelivery(val messageId: UUID, val channel: Channel) : Serializable {
    enum class Channel { DIGIPOST, PRINT }
}
