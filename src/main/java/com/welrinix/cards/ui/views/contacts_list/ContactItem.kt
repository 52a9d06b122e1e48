/*
 * Holds one contact's card data for the contacts list and carries it through an Android Parcel.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them. During
 * search, callers clear the per-field match counters, call increaseMatchCounter for each field
 * that matched, then ask higherPriorityFieldMatch or higherMatchCounter for the winner.
 * valuesOfField supplies each field's text, and matchRule picks how that text is matched.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.os.Parcel
import android.os.Parcelable

/**
 * matchCounters defaults to one slot per FILTER_FIELD entry, NO_MATCH included, and is indexed by
 * ordinal; a shorter array passed in makes increaseMatchCounter throw for the later fields.
 */
class ContactItem(val contact_id: Int, val connection_id: Int, val note:String?,
                  val eventName: String?, val name: String, val title: String = "",
                  val companyName: String = "", val location:String?, val email:String?,
                  val website: String?, val description: String?,
                  val address: String?, val phones:  Array<String>?,
                  val socials: Array<String>?, val imageUrl: String? = null,
                  val mediaUrl: String?, val createdTs: Long = 0, var isSelected: Boolean = false,
                  val myCardIds: IntArray?, private val matchCounters: IntArray = IntArray(FILTER_FIELD.values().size), val myWasOnceOpened: Boolean
) : Parcelable {

    /**
     * Ordinals double as matchCounters indexes and as search priority, so reordering or inserting
     * entries changes both which counter a field uses and which field wins.
     */
    enum class FILTER_FIELD {
        NAME,    // 0
        TITLE,   // 1
        COMPANY, // 2
        NOTE, //3
        LOCATION, //4
        EMAIL, //5
        WEBSITE, //6
        ADDRESS, //7
        DESCRIPTION, //8
        SOCIAL, //9
        PHONE, //10
        EVENT_NAME, //11
        NO_MATCH
    }

    enum class MATCH_RULE {
        MATCH_WORDS,    // 0
        MATCH_ANYWHERE, // 1
    }

    /**
     * Only PHONE and SOCIAL use MATCH_ANYWHERE; every other field, NO_MATCH included, falls back
     * to matchRuleDefault.
     */
    fun matchRule(type: FILTER_FIELD): MATCH_RULE {
        return when(type) {
            FILTER_FIELD.PHONE -> MATCH_RULE.MATCH_ANYWHERE
            FILTER_FIELD.SOCIAL -> MATCH_RULE.MATCH_ANYWHERE
            else -> matchRuleDefault()
        }
    }

    /**
     * Booleans come back from ints where any positive value is true; name, title and companyName
     * are asserted non-null because writeToParcel writes them from non-null properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArray(),
        parcel.createStringArray(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readInt() > 0,
        parcel.createIntArray(),
        parcel.createIntArray()!!,
        parcel.readInt() > 0,
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(contact_id)
        parcel.writeInt(connection_id)
        parcel.writeString(note)
        parcel.writeString(eventName)
        parcel.writeString(name)
        parcel.writeString(title)
        parcel.writeString(companyName)
        parcel.writeString(location)
        parcel.writeString(email)
        parcel.writeString(website)
        parcel.writeString(description)
        parcel.writeString(address)
        parcel.writeStringArray(phones)
        parcel.writeStringArray(socials)
        parcel.writeString(imageUrl)
        parcel.writeString(mediaUrl)
        parcel.writeLong(createdTs)
        parcel.writeInt(if (isSelected) { 1 } else { 0 })
        parcel.writeIntArray(myCardIds)
        parcel.writeIntArray(matchCounters)
        parcel.writeInt(if (myWasOnceOpened) { 1 } else { 0 })
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion must be named CREATOR so the Android framework can find it when recreating
     * items from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ContactItem> {
        override fun createFromParcel(parcel: Parcel): ContactItem {
            return ContactItem(parcel)
        }

        override fun newArray(size: Int): Array<ContactItem?> {
            return arrayOfNulls(size)
        }

        fun matchRuleDefault(): MATCH_RULE {
            return MATCH_RULE.MATCH_WORDS
        }
    }

    fun nameOrCompanyName(): String {
        // An empty name falls back to companyName, which may itself be empty.
        return if (name.count() == 0) companyName
        else name
    }

    /**
     * For example "berlin" becomes "Berlin" and "x" becomes "X"; a null or empty location gives an
     * empty string, and uppercasing uses the default locale.
     */
    fun getLocationFirstUpperCase(): String {
        if (location == null) {
            return ""
        }
        val part0: String = if (location.length > 0) {
            location.first().toString()
        } else {
            ""
        }
        val part1: String = if (location.length > 1) {
            location.subSequence(1, location.length).toString()
        } else {
            ""
        }
        return part0.toUpperCase() + part1;
    }

    fun clearMatchCounters() {
        matchCounters.fill(0)
    }

    fun increaseMatchCounter(type: FILTER_FIELD) {
        val idx = type.ordinal
        matchCounters[idx] += 1
    }

    // Returns the first positive counter in field priority order, or -1 if none matched.
    fun higherMatchCounter(): Int {
        // With counters NAME=0, TITLE=3, COMPANY=5 this returns 3, which is the count of the first
        // matched field and not its index.
        for (counter in matchCounters) {
            if (counter > 0) {
                return counter
            }
        }
        return -1
    }

    // Returns the index of the first matched field at or after startingIdx, or -1 if none.
    fun higherPriorityFieldMatch(startingIdx: Int = 0): Int {
        // With TITLE=1 and EMAIL=2 this returns 1 from the default start and 5 when startingIdx is
        // 2, so callers can step on to the next matched field.
        for (idx in startingIdx until matchCounters.size) {
            if (matchCounters[idx] > 0) {
                return idx
            }
        }
        return -1
    }

    fun valuesOfField(type: FILTER_FIELD): String {
        return when(type) {
            FILTER_FIELD.NAME -> name
            FILTER_FIELD.TITLE -> title
            FILTER_FIELD.COMPANY -> companyName
            FILTER_FIELD.LOCATION -> location
            FILTER_FIELD.NOTE -> note
            FILTER_FIELD.EMAIL -> email
            FILTER_FIELD.WEBSITE -> website
            FILTER_FIELD.ADDRESS -> address
            FILTER_FIELD.DESCRIPTION -> description
            FILTER_FIELD.SOCIAL -> (socials?.joinToString (", "))

            FILTER_FIELD.PHONE -> (phones?.joinToString (", "))
            FILTER_FIELD.EVENT_NAME -> eventName
            else -> null
        } ?: ""
    }

}
