// Stand-in for the Digipost data types library: structured data carried by a document.
package no.digipost.api.datatypes

import java.io.Serializable

interface DataType : Serializable
