/*
 * Shows one company's logo, name and markdown description from the arguments the grid screen
 * built, and opens the logo full-size when it is tapped. initViews resolves the image address into
 * image_url, and the click handler set in initActions reads that field when the tap happens.
 */
package com.welrinix.cards.ui.screens.events.details.sponsors_exhibitors.details

import com.welrinix.base.ARG_1
import com.welrinix.base.ARG_DESCRIPTION
import com.welrinix.base.ARG_IMAGE
import com.welrinix.base.ARG_TITLE
import com.welrinix.base.ARG_URL
import com.welrinix.base.BaseFragment
import com.welrinix.cards.R
import com.welrinix.cards.ui.screens.events.details.ViewModel
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.setTextMarkdown
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import kotlinx.android.synthetic.main.fragment_event_company_details_info.view.*
import org.jetbrains.anko.bundleOf

class CompanyDetailsFragment : BaseFragment<ViewModel>(
		R.layout.fragment_event_company_details_info,
		viewModelClass = ViewModel::class.java
) {
	private var image_url: String? = null

	override fun initViews(): Unit = with(requireView()) {
		val imageName = arguments?.getString(ARG_IMAGE)
		val titleText = arguments?.getString(ARG_TITLE).orEmpty()
		val descriptionText = arguments?.getString(ARG_DESCRIPTION).orEmpty()
		image_url = Images.getUrl(imageName)
		// Sets the activity title from the string resource that the grid screen put under ARG_1.
		arguments?.getInt(ARG_1)?.let(activity::setTitle)
		title.text = titleText
		// Renders the description as markdown rather than plain text.
		description.setTextMarkdown(descriptionText)
		GlideApp.with(activity).loadWithProgress(image_url, colorResource = R.color.events_text_header)
			.fitCenter().into(image)
	}
	override fun initActions() = with(requireView()) {
		image.setOnClickListenerWithLogging {
			nav.navigate(R.id.action_company_details_to_full_image, bundleOf(ARG_URL to image_url))
		}
	}
}
