/*
 * Model for one scanned card image, holding its rotation, file path, name, phone numbers and
 * e-mail addresses. The companion factories build it from a recognition result, from an existing
 * API_Card, or from an XML string that is turned into JSON and scanned field by field, and
 * createEmptyFromFile gives a blank one. toCard converts back the other way. Of the factories,
 * only fromCard stores a serialized API_Card for getCardRef to rebuild.
 */
package com.welrinix.cards.data.models

import fr.arnaudguyon.xmltojsonlib.XmlToJson

import java.io.File
import java.io.Serializable

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class BusinessCard(
    var imageRotation: Int,
    var imageFileName: String? = null,
    val formattedName: String = "",
    val phones: Array<String> = arrayOf(),
    val emails: Array<String> = arrayOf(),
    val cardRefJsonSerialized: String? = null
) : Serializable {

    /**
     * Returns null whenever no serialized card was given, as with every factory here except
     * fromCard.
     */
    fun getCardRef(): API_Card? {
        return cardRefJsonSerialized?.let { API_Card.SingleConverter().fromString(it) }
    }

    /**
     * Lossy: the whole name goes into firstName, every phone is labelled "Other", and only the
     * first e-mail is kept, which is null when the array is empty.
     */
    fun toCard(): API_Card {
        return API_Card(
            firstName = formattedName,
            phones = phones.map { API_Phone("Other", it) }.toTypedArray(),
            eMail = emails.firstOrNull()
        )
    }

    companion object {

        fun fromResponse(
            data: API_BusinessCardRecognitionResult,
            file: File
        ): BusinessCard {
            // Missing lists become empty arrays and null entries become empty strings; only the
            // first formatted_name entry is used, and a missing angle gives 0.
            return BusinessCard(
                imageRotation = data.rotation_angle?.toInt() ?: 0,
                imageFileName = file.absolutePath,
                formattedName = (data.formatted_name?.firstOrNull()?.item ?: "").trim().replace("\\n", ""),
                phones = data.telephone?.map { it.item?.number ?: "" }?.toTypedArray() ?: arrayOf(),
                emails = data.email?.map { it.item ?: "" }?.toTypedArray() ?: arrayOf(),
                cardRefJsonSerialized = null
            )
        }

        fun fromCard(card: API_Card, imageRotation: Int, file: File): BusinessCard {
            // Phones whose entry or number is null are dropped; the card is serialized so
            // getCardRef can rebuild it.
            return BusinessCard(
                imageFileName = file.absolutePath,
                imageRotation = imageRotation,
                formattedName = card.name().trim().replace("\\n", ""),
                phones = card.phones.map { it -> it?.number }.filterNotNull().toTypedArray(),
                emails = card.eMail?.let { arrayOf(it) } ?: arrayOf(),
                cardRefJsonSerialized = API_Card.SingleConverter().toString(card)
            )
        }

        fun fromABBYxml(xml: String, file: File): BusinessCard {
            try {
                val json = XmlToJson.Builder(xml).build().toJson()
                Timber.e("json:")
                Timber.e(json.toString())

                val document = json?.getJSONObject("document")
                val businessCardinfo = document?.getJSONObject("businessCard")

                val rotation = businessCardinfo?.getString("imageRotation")
                // A single field element arrives as a JSON object and several arrive as an array;
                // wrapping the object lets the loop below handle one shape.
                val fields: JSONArray? = businessCardinfo?.optJSONObject("field")?.let { JSONArray().put(it) } ?: businessCardinfo?.getJSONArray("field")

                val phones = ArrayList<String>()
                val emails = ArrayList<String>()
                var name = ""

                val fieldsLength = fields?.length() ?: 0

                for (i in 0..(fieldsLength - 1)) {
                    val field: JSONObject? = fields?.getJSONObject(i)

                    // continue only fires when field is null; a missing key makes getString throw,
                    // which ends in the error card below.
                    val value = field?.getString("value") ?: continue
                    val type = field.getString("type") ?: continue

                    // Other types are ignored; with several Name fields the last one wins.
                    when (type) {
                        "Phone", "Mobile", "Fax" -> {
                            phones.add(value)
                        }
                        "Email" -> {
                            emails.add(value)
                        }
                        "Name" -> {
                            name = value
                        }
                    }
                }

                Timber.w("rotation: $rotation")
                Timber.w("phones: $phones")
                Timber.w("emails: $emails")
                Timber.w("name: $name")

                // Any rotation text other than the three listed maps to 180.
                return BusinessCard(
                    imageRotation = when(rotation) {
                        "clockwise" -> 270
                        "counterclockwise" -> 90
                        "noRotation" -> 0
                        else -> 180
                    },
                    imageFileName = file.absolutePath,
                    formattedName = name.trim().replace("\\n", ""),
                    phones = phones.toTypedArray(),
                    emails = emails.toTypedArray()
                )
            } catch (e: Exception) {
                Timber.e(e)
            }

            // Reached only after an exception: a placeholder card named "<error>" with no phones
            // or e-mails and rotation 0.
            return BusinessCard(
                imageRotation = 0,
                imageFileName = file.absolutePath,
                formattedName = "<error>",
                phones = emptyArray(),
                emails = emptyArray()
            )
        }

        /**
         * With a null file the image path stays null.
         */
        fun createEmptyFromFile(file: File?): BusinessCard {
            val card = BusinessCard(0)
            file?.let {
                card.imageFileName = it.absolutePath
            }

            return card
        }

    }

}
