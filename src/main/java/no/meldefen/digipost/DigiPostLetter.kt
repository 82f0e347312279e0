/*
 * Pairs a subject with a content stream whose file type defaults to PDF.
 */
package no.meldefen.digipost

import java.io.InputStream

import no.digipost.api.client.representations.FileType

data class DigiPostLetter(val subject: String, val content: InputStream, val fileType: FileType = FileType.PDF)
