/*
 * Shows an event's companies as a three-column logo grid and opens a detail screen for the tapped
 * company. initViews builds the item list once from the shared event's days and schedule entries.
 * Subclasses choose which entries qualify through correctType, and which title the detail screen
 * gets through correctTitleId.
 */
package com.welrinix.cards.ui.screens.events.details.sponsors_exhibitors

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrinix.base.ARG_1
import com.welrinix.base.ARG_DESCRIPTION
import com.welrinix.base.ARG_IMAGE
import com.welrinix.base.ARG_TITLE
import com.welrinix.base.BaseAdapter
import com.welrinix.base.BaseAdapterItemType
import com.welrinix.base.BaseFragment
import com.welrinix.base.BindableViewHolder
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.ui.screens.events.details.ViewModel
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import kotlinx.android.synthetic.main.fragment_event_details_sponsors.view.*
import org.jetbrains.anko.bundleOf

abstract class CompanyFragment : BaseFragment<ViewModel>(
	R.layout.fragment_event_details_sponsors,
	viewModelClass = ViewModel::class.java
) {
	/**
	 * Each block of ten items fills exactly four rows: items 0 and 1 span 2+1, items 2 to 4 span
	 * 1+1+1, items 5 and 6 span 1+2, and items 7 to 9 span 1+1+1.
	 */
	class SpanLayoutManager(context: Context) : GridLayoutManager(context, 3) {
		init {
			// In every block of ten items, the first and the seventh take two columns
			spanSizeLookup = object : SpanSizeLookup() {
				override fun getSpanSize(position: Int) = when(position % 10) {
					0, 6 -> 2
					else -> 1
				}
			}
		}
	}
	/**
	 * One grid cell. getItems leaves swipeId and typeId at their defaults. It carries the title
	 * and description only so the click handler can pass them on.
	 */
	class CompanyItem(
		override val swipeId: Int = RecyclerView.NO_POSITION,
		override val typeId: Int = 0,
		val id: Int = 0,
		val title: String = "",
		val image: String? = null,
		val description: String = ""
	) : BaseAdapterItemType
	inner class VH(view: View) : BindableViewHolder<CompanyItem>(view) {
		/**
		 * Binds only the logo. The image first goes through Images.getUrl, and a failed load shows
		 * the placeholder drawable instead.
		 */
		override fun bind(data: CompanyItem) {
			GlideApp.with(activity).loadWithProgress(Images.getUrl(data.image), colorResource = R.color.events_text_header)
				.error(R.drawable.debug_ic_event_logo_placeholder)
				.fitCenter().into(view.findViewById<ImageView>(R.id.image))
		}
	}
	override fun initViews() {
		requireView().recycler_view.layoutManager = SpanLayoutManager(context!!)
		// The item list is computed here once, so the grid shows the event as it was when the
		// views were initialised.
		requireView().recycler_view.adapter = BaseAdapter(activity.layoutInflater, arrayOf(R.layout.item_sponsor), ::VH, getItems(), ::clickCompany)
	}
	/**
	 * ARG_1 carries the string resource from correctTitleId, which the detail screen sets as the
	 * activity title.
	 */
	private fun clickCompany(data: CompanyItem) {
		nav.navigate(
			R.id.action_details_to_company_details,
			bundleOf(
				ARG_IMAGE to data.image,
				ARG_TITLE to data.title,
				ARG_DESCRIPTION to data.description,
				ARG_1 to correctTitleId()
			)
		)
	}
	/**
	 * Returns an empty list when the event is not loaded yet. Entries with no presentation or no
	 * image are dropped, and null titles or descriptions become empty strings.
	 */
	private fun getItems() = arrayListOf<CompanyItem>().also { array ->
		for(day in viewModel.event.value?.eventDays ?: arrayOf())
			for(eventSchedule in day.schedule)
				if(correctType(eventSchedule.type))
					eventSchedule.presentation?.let { p ->
						if(p.image != null)
							array += CompanyItem(
								id = p.id,
								title = p.title.orEmpty(),
								image = p.image,
								description = p.description.orEmpty())
					}
	}
	abstract fun companies(event: API_Event?): Array<API_Card>?
	abstract fun correctType(type: Int): Boolean
	abstract fun correctTitleId(): Int
}
