// Stand-in for the Digipost API client library: a message under way, taking its documents' contents.
package no.digipost.api.client.delivery

import java.io.InputStream
import no.digipost.api.client.representations.Document
import no.digipost.api.client.representations.MessageDelivery

interface OngoingDelivery {
    fun addContent(document: Document, content: InputStream): OngoingDelivery

    interface SendableWithPrintFallback : OngoingDelivery {
        fun send(): MessageDelivery
    }
}
