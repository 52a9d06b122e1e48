/*
 * Room entity for a connection to a contact card, tied by its contact_id foreign key to the id of
 * an API_Card row. The companion object builds unsaved connections from scanned vCard text with
 * ez-vcard, copying name parts, organization, title, first email, URL, photo and phones into a new
 * API_Card. It also creates a sentinel connection whose negative id is what isNone checks.
 */
package com.welrinix.cards.data.models

import androidx.room.Entity
import androidx.room.ForeignKey

import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.room.BaseConverter

import ezvcard.Ezvcard
import ezvcard.io.CannotParseException
import ezvcard.parameter.TelephoneType
import ezvcard.property.Telephone

import java.util.Date

import timber.log.Timber

@Entity(foreignKeys = [ForeignKey(
    parentColumns = ["id"],
    childColumns = ["contact_id"],
    entity = API_Card::class
)])
class API_Connection (
    var id: Int = 0,
    var description: String? = null,
    var connectionType: Int = ConnectionType.MANUAL.id,
    var siteId: Int? = null,
    var introducedById: Int? = null,
    var dateCreated: Date? = Date(),
    var contact_id: Int = 0,
    var follow: Boolean = false,
    var location: API_Location? = null,
    var contact: API_Card? = null,
    val tags: Array<String> = emptyArray(),
    var media: Array<API_MediaItem>? = null,
    var siteTitle: String? = null,
    var myAssociatedCardIds: Array<Int?>? = null,
    var myWasOnceOpened: Boolean = false

) {

    /**
     * The id, not the enum name, is what goes into connectionType, which defaults to MANUAL's 0.
     */
    enum class ConnectionType(val id: Int) {
        MANUAL(0),
        QR_CODE(1),
        NUMBER(2),
        INTRODUCE(3),
    }

    fun getMediaUrl(): String? {
        return media?.firstOrNull()?.media?.url
    }

    /**
     * True for the sentinel from none(), whose id is -1.
     */
    val isNone: Boolean
        get() = id < 0

    companion object {
        fun none(): API_Connection { return API_Connection(-1) }

        fun fromVCard(text: String): API_Connection? {
            Timber.w("vCard scanned:\n$text")
            // Only the first card in the text is used; a parse exception or text with no card
            // yields null.
            var vcard = try {
                Ezvcard.parse(text).first()
            } catch (e: CannotParseException) {
                return null
            } ?: return null

            val firstName = vcard.structuredName?.given
            val lastName = vcard.structuredName?.family
            val middleName = vcard.structuredName?.additionalNames?.joinToString(" ")
            val namePrefix = vcard.structuredName?.prefixes?.joinToString(" ")
            val nameSuffix = vcard.structuredName?.suffixes?.joinToString(" ")
            val company = vcard.organization?.values?.firstOrNull()
            val title = vcard.titles.firstOrNull()?.value
            val email = vcard.emails.firstOrNull()?.value
            // The website is the first URL of any kind, so it may also be the connection URL found
            // below.
            val url = vcard.urls.firstOrNull()?.value

            // keep only the URLs that start with the configured connection URL prefix
            val connectionUrls = vcard.urls.filter {
                // Stripping "{token}" leaves the fixed start of the template; a template ending in
                // "/{token}" leaves everything up to that slash. With no config loaded, no URL
                // matches and connectionUrl stays null.
                val connectionUrlTemplate = DataRepository.currentConfig?.connectionUrlTemplate?.replace("{token}", "")
                val urlValue = it.value
                if (connectionUrlTemplate != null && urlValue != null) {
                    urlValue.startsWith(connectionUrlTemplate)
                } else {
                    false
                }
            }
            val connectVCardUrl = connectionUrls.firstOrNull()?.value

            val photoUrl = vcard.photos.firstOrNull()?.url
            val phones4 = phonesArray(vcard.telephoneNumbers)
            val card = API_Card(
                firstName = firstName,
                lastName = lastName,
                salutation = namePrefix,
                nameSuffix = nameSuffix,
                companyName = company,
                title = title,
                eMail = email,
                website = url,
                image = photoUrl,
                phones = phones4,
                connectionUrl = connectVCardUrl,
                middleName = middleName
            )
            return API_Connection(contact = card)
        }

        private fun phonesArray(list: List<Telephone>): Array<API_Phone> {
            return list.map {
                // Only the first TYPE parameter of each number is used; a number with no type gets
                // a null type.
                val type = it.types.firstOrNull()
                val type2 = mapTelephoneTypeToPhoneType(type?.value)
                API_Phone(
                    type = type2,
                    number = it.text
                )
            }.toTypedArray()
        }

        private fun mapTelephoneTypeToPhoneType(type: String?): String? {
            // PREF and CELL both become "Mobile"; any other type value, such as "home", passes
            // through unchanged.
            return if (type == TelephoneType.PREF.value || type == TelephoneType.CELL.value) {
                "Mobile"
            } else {
                type
            }
        }

    }

    class Converter: BaseConverter<Array<API_Card>>(Array<API_Card>::class.java)

}
