// Stand-in for the Digipost data types library: an invoice.
package no.digipost.api.datatypes.types.invoice

import java.math.BigDecimal
import java.time.ZonedDateTime
import no.digipost.api.datatypes.DataType

data class Invoice(val link: String?, val dueDate: ZonedDateTime, val sum: BigDecimal, val account: String, val kid: String) : DataType
