/*
 * Models a contact card and derives display text from its nullable fields. name and nameFormat2
 * join the name parts, and isCompanyCard, nameOrCompany and vcard all depend on name, so changing
 * its output changes company detection and the vCard FN line. getSmallQR picks its link by an App
 * feature flag, while shareData combines the shared config from DataRepository with the card
 * token. A card with a negative id stands for no card.
 */
package com.welrinix.cards.data.models

import android.content.res.Resources
import com.welrinix.base.positionAtCompany
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.room.BaseConverter
import ezvcard.parameter.TelephoneType
import java.util.Locale

class API_Card(
  var id: Int = 0,
  var firstName: String? = null,
  var lastName: String? = null,
  var middleName: String? = null,
  var salutation: String? = null,
  var nameSuffix: String? = null,

  var companyName: String? = null,
  var title: String? = null,

  var eMail: String? = null,
  var website: String? = null,

  var image: String? = null,
  var description: String? = null,
  var postalAddress: API_PostalAddress? = null,


  var phones: Array<API_Phone> = emptyArray(),
  var socialAccounts: Array<API_SocialAccount>? = emptyArray(),

  var connectionToken: String? = null,
  var connectionUrl: String? = null,

  var exchangeUrl: String? = null,

  var isMyCard: Boolean? = null
) {

  companion object {
    /**
     * Sentinel for "no card"; isNone recognises it through the negative id.
     */
    fun none(): API_Card {
      return API_Card(id = -1)
    }
  }




  fun isNone(): Boolean {
    return id < 0
  }

  /**
   * Uppercases only the first character and leaves the rest as is, so "mcDonald" becomes
   * "McDonald"; null or empty gives "".
   */
  private fun firstUppercase(str: String?): String {
    return if (str.isNullOrEmpty()) "" else str[0].uppercaseChar().toString() + str.substring(1)
  }

  /**
   * The flag decides which link the QR encodes; when the chosen link is null, the literal text
   * "null" is returned.
   */
  fun getSmallQR(): String {
    val url: String?
    if (App.FEATURE_FLAG_USE_EXCHANGE_URL_WITH_ALL_QR_CODES) {
      url = this.exchangeUrl
    } else {
      url = this.connectionUrl
    }


    return url ?: "null"
  }

  fun nameOrCompany(): String {
    return if (isCompanyCard())
      companyName.orEmpty()
    else name()
  }

  fun positionAtCompanyOrEmpty(): String {
    return if (isCompanyCard()) "" else this.positionAtCompany()
  }

  /**
   * Parts are joined by single spaces in salutation, first, middle, last, suffix order, e.g. "Dr",
   * "anna", null, "smith" gives "Dr Anna Smith"; salutation and suffix keep their case.
   */
  fun name(): String {
    var s = StringBuilder()

    if (this.salutation != null) {
      s.append(this.salutation)
    }

    if (this.firstName != null) {
      if (s.isNotEmpty()) s.append(' ')
      s.append(firstUppercase(this.firstName!!))
    }
    if (this.middleName != null) {
      if (s.isNotEmpty()) s.append(' ')
      s.append(firstUppercase(this.middleName!!))
    }
    if (this.lastName != null) {
      if (s.isNotEmpty()) s.append(' ')
      s.append(firstUppercase(this.lastName!!))
    }
    if (this.nameSuffix != null) {
      if (s.isNotEmpty()) s.append(' ')
      s.append(this.nameSuffix)
    }
    return s.toString()
  }

  /**
   * Same parts with the salutation moved to the end after a comma, e.g. "Anna Smith, Dr"; with
   * only a salutation it gives just "Dr".
   */
  fun nameFormat2(): String {
    var s = StringBuilder()

    if (this.firstName != null) {
      if (s.isNotEmpty()) s.append(' ')
      s.append(firstUppercase(this.firstName!!))
    }
    if (this.middleName != null) {
      if (s.isNotEmpty()) s.append(' ')
      s.append(firstUppercase(this.middleName!!))
    }
    if (this.lastName != null) {
      if (s.isNotEmpty()) s.append(' ')
      s.append(firstUppercase(this.lastName!!))
    }
    if (this.nameSuffix != null) {
      if (s.isNotEmpty()) s.append(' ')
      s.append(this.nameSuffix)
    }
    if (this.salutation != null) {
      if (s.isNotEmpty()) s.append(", ")
      s.append(this.salutation)
    }
    return s.toString()
  }

  /**
   * A card counts as a company card only when name() yields an empty string and there is no title;
   * companyName itself is not checked.
   */
  fun isCompanyCard(): Boolean {
    return name().isNullOrEmpty() && this.title.isNullOrEmpty()
  }


  fun vcard(): String {
    val nullStr = ""

    val s_last = this.lastName ?: nullStr
    val s_first = this.firstName ?: nullStr
    val s_middle = this.middleName ?: nullStr
    val s_salutation = this.salutation ?: nullStr
    val s_name = this.name()
    val s_company = this.companyName ?: nullStr
    val s_title = this.title ?: nullStr
    val s_email = this.eMail ?: nullStr


    val s_address = this.postalAddress?.toString() ?: nullStr
    // Both address lines go into the street slot joined by ", ", so a null line2 leaves a trailing
    // ", " as in "Main St 1, ".
    val s_address_lines = (this.postalAddress?.line1 ?: nullStr) + ", " + (this.postalAddress?.line2
      ?: nullStr)
    val s_address_locality = this.postalAddress?.city ?: nullStr
    val s_address_region = this.postalAddress?.state ?: nullStr
    val s_address_code = this.postalAddress?.postalCode ?: nullStr
    val s_address_country = this.postalAddress?.country ?: nullStr



    val s_url = this.connectionUrl ?: nullStr


    // Build card
    var v = StringBuilder()

    v.append("BEGIN:VCARD").appendLine()

    v.append("VERSION:3.0").appendLine()

    // vCard 3.0 N order is family;given;additional;prefix, so the salutation fills the prefix slot
    // and no suffix slot is written.
    v.append("N:" + s_last + ";" + s_first + ";" + s_middle + ";" + s_salutation).appendLine()
    v.append("FN:" + s_name).appendLine()

    if (s_company.isNotEmpty()) {
      v.append("ORG:" + s_company).appendLine()
    }


    if (s_title.isNotEmpty()) {
      v.append("TITLE:" + s_title).appendLine()
    }

    // Every phone becomes its own TEL line; an empty phones array writes none.
    for (phone in this.phones) {
      v.append(
        "TEL;TYPE=" + mapPhoneTypeToTelephoneType(phone.type) + ":" + phone.number
      ).appendLine()
    }


    if (s_email.isNotEmpty()) {
      v.append("EMAIL:" + s_email).appendLine()
    }


    // The address is written only when postalAddress is present and its toString text is
    // non-empty; post-office box and extended address stay empty.
    if (s_address.isNotEmpty()) {
      /*

       Where the address fields are in the following order: "Post-office box", "Extended address", "Street address", "Locality" (e.g. city), "Region" (e.g. state or province), "Postal code", "Country name".

       */

      v.append(
        "ADR;TYPE=WORK:;;" + s_address_lines + ";" + s_address_locality + ";" + s_address_region + ";" + s_address_code + ";" + s_address_country
      ).appendLine()
    }


    if (s_url.isNotEmpty()) {
      v.append("URL:" + s_url).appendLine()
    }

    v.append("END:VCARD")

    return v.toString()
  }


  /**
   * Null becomes the preferred type, "Mobile" in any case becomes cell, and anything else is
   * lowercased with the default locale, e.g. "Work" becomes "work".
   */
  private fun mapPhoneTypeToTelephoneType(type: String?): String {
    if (type == null) return TelephoneType.PREF.value

    // Pick known types
    if (type.equals("Mobile", ignoreCase = true)) {
      return TelephoneType.CELL.value
    }

    // Fallback to marking all unknowns as lower-case
    return type.lowercase(Locale.getDefault())
  }


  fun shareData(resources: Resources): String {
    val currentConfig = DataRepository.currentConfig
    val token = this.connectionToken
    val textTemplate = resources.getString(R.string.auto_shareMyCardTemplateText)

    // The checks run after the template string is loaded, and each failure returns an error text
    // instead of a link.
    if (currentConfig == null)
      return "error:no_config"

    if (token == null)
      return "error:null_token"

    // The token replaces "{token}" in the config template, e.g. ".../c/{token}" with "ab12" gives
    // ".../c/ab12"; a missing template yields "<null link>" inside the share text.
    val vcardUrl = (currentConfig.connectionUrlTemplate?.replace("{token}", token) ?: "<null link>")


    val shareText = textTemplate.replace("{link}", vcardUrl)
    return shareText
  }

  class Converter : BaseConverter<Array<API_Card>>(Array<API_Card>::class.java)
  class SingleConverter : BaseConverter<API_Card>(API_Card::class.java)
}
