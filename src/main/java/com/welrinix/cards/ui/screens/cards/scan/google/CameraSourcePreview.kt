/*
 * A request flag and a surface flag gate one routine, startIfReady, which is called from start(),
 * from surfaceCreated and from every layout pass. Whichever call finds both flags set starts the
 * source, hands its preview size to the overlay and lowers the request flag, so later layouts do
 * nothing until start() is called again. The surface callback and layout log permission and I/O
 * failures, while start() lets them reach its caller.
 */
package com.welrinix.cards.ui.screens.cards.scan.google

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import timber.log.Timber
import java.io.IOException

/**
 * Shows the camera preview on a SurfaceView. The camera starts once both start() was called and
 * the surface exists, whichever comes last; the overlay is told the preview size.
 */
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private val surfaceView = SurfaceView(context)
    /**
     * Cleared only after a successful start, so a start that throws stays pending and is tried
     * again on the next surface creation or layout.
     */
    private var startRequested = false
    private var surfaceAvailable = false
    private var cameraSource: CameraSource? = null
    private var overlay: GraphicOverlay<*>? = null

    init {
        surfaceView.holder.addCallback(SurfaceCallback())
        addView(surfaceView)
    }

    @Throws(IOException::class, SecurityException::class)
    fun start(cameraSource: CameraSource?, overlay: GraphicOverlay<*>) {
        this.overlay = overlay
        // A null source stops the old one and requests no start.
        if (cameraSource == null) stop()
        this.cameraSource = cameraSource
        if (cameraSource != null) {
            startRequested = true
            startIfReady()
        }
    }

    fun stop() {
        cameraSource?.stop()
    }

    fun release() {
        cameraSource?.release()
        cameraSource = null
    }

    @Throws(IOException::class, SecurityException::class)
    private fun startIfReady() {
        if (startRequested && surfaceAvailable) {
            val source = cameraSource ?: return
            source.start(surfaceView.holder)
            overlay?.let {
                // For a 1280x720 preview, min is 720 and max is 1280, so in portrait the overlay
                // gets 720x1280 and in landscape 1280x720.
                val min = Math.min(source.previewWidth, source.previewHeight)
                val max = Math.max(source.previewWidth, source.previewHeight)
                // In portrait the preview is turned, so its sides swap.
                if (isPortraitMode()) it.setCameraInfo(min, max, source.facing)
                else it.setCameraInfo(max, min, source.facing)
                // Graphics placed for the earlier preview size are dropped.
                it.clear()
            }
            startRequested = false
        }
    }

    private inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(surface: SurfaceHolder) {
            surfaceAvailable = true
            try {
                startIfReady()
            } catch (e: SecurityException) {
                Timber.e(e, "Do not have permission to start the camera")
            } catch (e: IOException) {
                Timber.e(e, "Could not start camera source.")
            }
        }

        override fun surfaceDestroyed(surface: SurfaceHolder) {
            // A later start() then waits for the next surfaceCreated.
            surfaceAvailable = false
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    }

    /** The preview fills this view; it is stretched rather than cropped. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        // Children are laid out in this view's own coordinates, so only the size is passed on.
        for (i in 0 until childCount) {
            getChildAt(i).layout(0, 0, width, height)
        }
        try {
            startIfReady()
        } catch (e: SecurityException) {
            Timber.e(e, "Do not have permission to start the camera")
        } catch (e: IOException) {
            Timber.e(e, "Could not start camera source.")
        }
    }

    private fun isPortraitMode(): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}
