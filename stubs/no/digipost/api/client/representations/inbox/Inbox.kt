// Stand-in for the Digipost API client library: the documents a sender's own account received.
package no.digipost.api.client.representations.inbox

import java.io.Serializable

data class Inbox(val documents: List<InboxDocument>) : Serializable

class InboxDocument(val subject: String, val sender: Long, val content: ByteArray) : Serializable
