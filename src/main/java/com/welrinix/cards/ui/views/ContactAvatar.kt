/*
 * Avatar view that shows a remote image when an image or media identifier is given, and otherwise
 * the initials of a name. update() picks the identifier and loads it through Glide into
 * image_view. If the load fails, it falls back to the initials. setCircleCrop changes state that
 * update reads when building the request, so it must be called before update to take effect. The
 * size setters rewrite the layout params of parent_lay.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.welrinix.base.BaseCustomView
import com.welrinix.cards.R
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import jp.wasabeef.glide.transformations.CropSquareTransformation
import jp.wasabeef.glide.transformations.MaskTransformation
import kotlinx.android.synthetic.main.view_contact_avatar.view.*
import org.jetbrains.anko.dip

class ContactAvatar : BaseCustomView {


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, R.layout.view_contact_avatar) {
        // Starts empty: an empty name yields no initials, because split gives one empty piece that
        // the filter drops, and no image is set.
        update("", null, null)
    }

    fun setColorFilter(color: Int?) {
        if (color == null)
            image_view.colorFilter = null
        else {
            image_view.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }

    fun update(name: String, _imageUrl: String?, _mediaUrl: String?) {
        // The image URL wins unless it is null or empty. For example, ("", "m1") loads m1 and
        // (null, null) shows initials.
        val objId = if (_imageUrl.isNullOrEmpty()) _mediaUrl else _imageUrl
        if (objId.isNullOrEmpty()) {
            image_letters.text = name.firstLettersOf()
            image_view.setImageBitmap(null)
        } else {
            // Initials are cleared before loading so they do not sit over the image.
            image_letters.text = ""
            var request = GlideApp.with(context)
                .loadWithProgress(Images.getUrl(objId!!), true)
                .addListener(
                    object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            image_letters.text = name.firstLettersOf()
                            image_view.setImageBitmap(null)
                            // Returning true tells Glide the failure is handled, so the target's
                            // own error handling is skipped and the initials remain.
                            return true
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // Returning false lets Glide deliver the drawable to image_view as
                            // usual.
                            return false
                        }
                    }
                )
            // Without a circle crop the image is cropped square and then masked by the
            // rounded-rect drawable.
            request = if (cropCircle) {
                request.circleCrop()
            } else {
                request
                    .apply(RequestOptions.bitmapTransform(MultiTransformation(
                        CropSquareTransformation(),
                        MaskTransformation(R.drawable.rd_avatar_crop_frame_rounded_rect))))
            }
            request.into(image_view)
        }
    }

    /**
     * Builds initials from the first two space-separated words. For example, "Ann Lee Kim" gives
     * "AL". Empty pieces are dropped after take(2), so " Ann" gives "A" and "Ann  Lee" also gives
     * only "A".
     */
    private fun String.firstLettersOf(): String {
        return this.split(" ")
            .take(2)
            .filter { it.isNotEmpty() }
            .map { it.first() }
            .joinToString("")
    }

    /**
     * Defaults to the rounded-rect mask. Once set to true, nothing here sets it back to false.
     */
    private var cropCircle = false
    fun setCircleCrop() {
        cropCircle = true
    }

    fun setEventsStyle() {
        image_view.setBackgroundResource(R.drawable.circle_events_light)
        image_letters.setTextColor(resources.getColor(R.color.events_text_header))
    }

    fun setTinySize() {
        // Sizes are converted from dip to pixels. The tiny and small sizes share text size 16 and
        // bottom padding and differ only in box size.
        parent_lay.layoutParams.width = context.dip(48)
        parent_lay.layoutParams.height = context.dip(48)
        image_letters.textSize = 16f
        image_letters.setPadding(0,0,0,context.dip(2))
    }

    fun setSmallSize() {
        parent_lay.layoutParams.width = context.dip(64)
        parent_lay.layoutParams.height = context.dip(64)
        image_letters.textSize = 16f
        image_letters.setPadding(0,0,0,context.dip(2))
    }

    fun setBigSize() {
        parent_lay.layoutParams.width = context.dip(100)
        parent_lay.layoutParams.height = context.dip(100)
        image_letters.textSize = 44f
        image_letters.setPadding(0,0,0,context.dip(5))
    }

}
