/*
 * Lists only schedule entries whose type equals the EXHIBITOR ordinal in the company grid, and
 * passes R.string.deprecated_exhibitor as the detail title.
 */
package com.welrinix.cards.ui.screens.events.details.sponsors_exhibitors

import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.API_ScheduleItem

open class ExhibitorsFragment : CompanyFragment() {
	override fun companies(event: API_Event?) = event?.exhibitors
	override fun correctType(type: Int) = type == API_ScheduleItem.PresentationType.EXHIBITOR.ordinal
	override fun correctTitleId() = R.string.deprecated_exhibitor
}
