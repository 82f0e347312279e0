/*
 * Holds an email address, subject and text, with a time that defaults to creation.
 */
package no.meldefen.digipost

import java.time.ZonedDateTime

data class DigiPostEmailInfo(val email: String, val subject: String, val text: String, val at: ZonedDateTime = ZonedDateTime.now())
