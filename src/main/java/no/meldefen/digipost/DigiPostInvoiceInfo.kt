/*
 * Holds invoice payment details: due date, sum, account and KID, plus an optional link.
 */
package no.meldefen.digipost

import java.math.BigDecimal
import java.time.ZonedDateTime

data class DigiPostInvoiceInfo(
    val link: String? = null,
    val dueDate: ZonedDateTime,
    val sum: BigDecimal,
    val account: String,
    val kid: String
)
