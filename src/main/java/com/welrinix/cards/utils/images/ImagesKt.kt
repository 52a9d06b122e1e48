/*
 * Loads a local file when the address carries the FILE: marker, and otherwise the address itself,
 * adding a spinner, a transparent error image and a timeout only for non-null addresses.
 */
@file:JvmName("ImagesKt")

package com.welrinix.cards.utils.images

import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import com.welrinix.cards.R
import java.io.File
import timber.log.Timber

fun GlideRequests.loadWithProgress(url: String?, small: Boolean = false, @ColorRes colorResource: Int = R.color.RD_gray): GlideRequest<Drawable> =
    when {
        url != null && url.startsWith("FILE:") -> {
            // Drops the five-character marker, so FILE:/a.jpg becomes /a.jpg.
            val path = url.substring(5)
            Timber.d("loading local IMAGE from FILE path: $path")
            load(File(path))
        }
        else -> load(url)
    }.let { res ->
        if (url != null) res.placeholder(Images.loadingIndicator(small, colorResource))
                .error(android.R.color.transparent)
                .timeout(20 * 1000)
        else res
    }
