/*
 * Maps image path suffixes to loadable addresses, builds the spinning drawable shown while images
 * load, and saves a remote image as a JPEG in the cache. Addresses from getUrl are meant for
 * loadWithProgress, which also uses loadingIndicator as its placeholder. saveUrlToFile does
 * nothing until subscribed; Glide then calls back with either a file followed by completion, or a
 * single error.
 */
package com.welrinix.cards.utils.images

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.welrinix.base.isSmthLikeLocalFilePath
import com.welrinix.cards.App
import com.welrinix.cards.data.repository.DataRepository
import io.reactivex.Observable
import java.io.File
import timber.log.Timber

class Images {

    companion object {
        // Local paths get a "FILE:" marker that loadWithProgress strips off again
        fun getUrl(suffix: String?): String? = when {
            // Checked first, so a local path never gets the base URL prefix; the !! below is
            // reached only after null and empty were ruled out.
            suffix != null && suffix.isSmthLikeLocalFilePath() -> "FILE:$suffix"
            suffix.isNullOrEmpty() -> null
            // Full addresses pass through unchanged, while a suffix such as img/a.png becomes
            // BASE_URL followed by img/a.png.
            suffix!!.startsWith("http") -> suffix
            else -> DataRepository.BASE_URL + suffix
        }

        fun loadingIndicator(small: Boolean, @ColorRes colorResource: Int): Drawable =
                CircularProgressDrawable(App.context).apply {
                    setColorSchemeColors(App.context.resources.getColor(colorResource))
                    // Small uses a 3 stroke and a 15 radius; otherwise both are doubled.
                    strokeWidth = if (small) 3f else 6f
                    centerRadius = if (small) 15f else 30f
                    start()
                }

        fun saveUrlToFile(url: String): Observable<File> = Observable.create<File> { emitter ->
            GlideApp.with(App.context).asBitmap().load(url)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            val bmp = resource
                            Timber.w("BMP LOAD: got")
                            // Every call writes its own file in the cache directory, so each
                            // emitted File holds the image that was loaded for it.
                            val file = File(App.context.cacheDir, "/cache").apply { mkdirs() }
                            val image = File.createTempFile("_tmp_image", ".jpg", file)
                            Timber.w("BMP LOAD: before compressing")
                            // The image is written as a quality 90 JPEG, and use closes the stream
                            // once compression returns, before the file is emitted.
                            image.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                            Timber.w("BMP LOAD: file saved")
                            emitter.onNext(image)
                            emitter.onComplete()
                            Timber.w("BMP LOAD: action done")
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            emitter.onError(RuntimeException("Could not load image: $url"))
                        }
                    })
        }

    }
}
