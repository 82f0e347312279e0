/*
 * Holds a recipient's full name and postal address, and converts it into the Digipost client's
 * NameAndAddress; the second address line may be null.
 */
package no.meldefen.digipost

import no.digipost.api.client.representations.NameAndAddress

data class DigiPostAddress(
    val fullName: String,
    val adresseLineOne: String,
    val adresseLineTwo: String? = null,
    val postalArea: String,
    val city: String
) {
    fun toDigipost(): NameAndAddress {
        // Arguments are passed by position, so their order must match the NameAndAddress
        // constructor.
        return NameAndAddress(
            fullName,
            adresseLineOne,
            adresseLineTwo,
            postalArea,
            city
        )
    }
}
