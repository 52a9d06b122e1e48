package com.welrinix.cards.data.models

data class API_Event(
    var id: Int = 0,
    var title: String? = null,
    var description: String? = null,
    var logo: String? = null,
    var startDate: String? = null,
    var timeZone: Int = 0,
    var timeZoneCode: String? = null,
    var timeZoneOffset: String? = null,
    var brandCode: String? = null,
    var organizerId: Int? = null,
    var invitationCode: String? = null,
    var invitationToken: String? = null,
    var invitationUrl: String? = null,
    var address: API_PostalAddress? = null,
    var tags: Array<String> = arrayOf(),
    var hasSchedule: Boolean? = null,
    var eventDays: Array<API_EventDay>? = null,
    var attendees: Array<API_Card>? = null,
    var exhibitors: Array<API_Card>? = null,
    var sponsors: Array<API_Card>? = null
) {
    // checks if at least one schedule item of an event day is a sponsor with an image attached to its presentation
    fun hasSponsors(): Boolean {
        return hasCompaniesOfType(API_ScheduleItem.PresentationType.SPONSOR.ordinal)
    }

    fun hasExhibitors(): Boolean {
        // As with sponsors, an exhibitor counts only if its presentation has an image.
        return hasCompaniesOfType(API_ScheduleItem.PresentationType.EXHIBITOR.ordinal)
    }

    /**
     * Compares each item's Int type with the enum ordinal, so reordering the PresentationType
     * constants changes which items match. Returns on the first match, and a null eventDays gives
     * false.
     */
    private fun hasCompaniesOfType(type: Int, imageRequired: Boolean = true): Boolean {
        if (eventDays != null) {
            for (day in eventDays!!) {
                for (item in day.schedule) {
                    // With imageRequired set, an item with no presentation, or one whose
                    // presentation has no image, does not count.
                    if (item.type == type && (!imageRequired || item.presentation?.image != null)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * No image is required here, so any break or regular item is enough.
     */
    fun hasSessionItemsToShow(): Boolean {
        // checks if any of the session items should be shown on the app
        // only schedule items with a PresentationType of REGULAR or BREAK_TIME count here
        return (hasCompaniesOfType(API_ScheduleItem.PresentationType.BREAK_TIME.ordinal, false)
                || hasCompaniesOfType(API_ScheduleItem.PresentationType.REGULAR.ordinal, false))
    }
}
