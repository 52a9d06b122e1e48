package com.welrinix.cards.ui.screens.cards.fullscreen

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.transition.TransitionInflater
import com.welrinix.base.BaseFragment
import com.welrinix.base.setOrHide
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.encodeQR
import com.welrinix.cards.utils.positionAtCompany
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.setOnClickListenerWithLogging

/**
 * The fragment displays the fullscreen of a card
 * With the card presented as a name
 * position at company name
 * full image
 * and a QR code
 */
class Fragment : BaseFragment<ViewModel>(
    R.layout.fragment_vcard_fullscreen,
    R.string.deprecated_title_empty,
    viewModelClass = ViewModel::class.java
) {

    /**
     * Read once when the fragment is built; assigning a new card to the repository cache later
     * does not change this reference.
     */
    val card = DataRepository.vCardCache

    override fun initViews() {
        setupWithCard()
    }

    override fun initActions() {
        // Any tap on the clickable area closes the fullscreen card.
        requireView().findViewById<View>(R.id.clickable_area).setOnClickListenerWithLogging {
            close()
        }
    }

    /**
     * Sets the shared element enter transition
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared element transitions exist only from Lollipop on; older versions open without the
        // move animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sharedElementEnterTransition =
                TransitionInflater.from(requireContext())
                    .inflateTransition(android.R.transition.move)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    /**
     * Sets up the UI with card data.
     * If the card is null, the function returns without any action.
     */
    private fun setupWithCard() {
        // Without a cached card the views keep their layout defaults. The QR code below encodes
        // the whole vCard text, so a card with more fields gives a denser code.
        if (card == null) return

        requireView().findViewById<TextView>(R.id.name).text = card.name()
        requireView().findViewById<TextView>(R.id.position_at_company).apply{
            setOrHide(positionAtCompany(card.title, card.companyName))
        }

        //Load the card image
        GlideApp.with(this)
            .load(Images.getUrl(card.image))
            .centerCrop()
            .into(requireView().findViewById<ImageView>(R.id.image))

        //Create and load the QR Code
        requireView().findViewById<ImageView>(R.id.qr_code).setImageBitmap(
            encodeQR(card.vcard(), 1024, Color.BLACK)
        )




    }



}
