/*
 * Drives android.hardware.Camera for scanning. A Builder fixes the requested facing, size, fps,
 * focus and flash; start opens the camera under cameraLock, applies the closest supported settings
 * and starts a thread running FrameProcessingRunnable. CameraPreviewCallback passes each filled
 * buffer to setNextFrame; the thread takes the pending frame, wraps it as a Frame, calls
 * detector.receiveFrame and returns the buffer to the camera. stop ends that thread before closing
 * the camera, and release also releases the detector.
 */
package com.welrinix.cards.ui.screens.cards.scan.google

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import timber.log.Timber
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Runs the camera (android.hardware.Camera) and hands every preview frame to the detector on a
 * worker thread. Only the newest frame is kept: while the detector is busy, older frames are
 * dropped, so detection never lags behind the preview.
 */
@Suppress("DEPRECATION")
class CameraSource private constructor(
    private val context: Context,
    private val detector: Detector<*>
) {

    /** Called at the moment the picture is taken (e.g. to play a sound). */
    fun interface ShutterCallback {
        fun onShutter()
    }

    /** Receives the JPEG data of a taken picture. */
    fun interface PictureCallback {
        fun onPictureTaken(data: ByteArray)
    }

    /**
     * Every setter writes straight into the one CameraSource held here, and build returns that
     * same instance; the values take effect at the next createCamera.
     */
    class Builder(context: Context?, detector: Detector<*>) {
        private val cameraSource = CameraSource(
            context ?: throw IllegalArgumentException("No context supplied."), detector
        )

        fun setFacing(facing: Int) = apply { cameraSource.facing = facing }

        fun setRequestedPreviewSize(width: Int, height: Int) = apply {
            cameraSource.requestedPreviewWidth = width
            cameraSource.requestedPreviewHeight = height
        }

        fun setRequestedFps(fps: Float) = apply { cameraSource.requestedFps = fps }

        fun setFocusMode(mode: String?) = apply { cameraSource.focusMode = mode }

        fun setFlashMode(mode: String?) = apply { cameraSource.flashMode = mode }

        fun build(): CameraSource = cameraSource
    }

    /**
     * Guards camera against concurrent start, stop, flash and picture calls.
     */
    private val cameraLock = Object()
    private var camera: Camera? = null

    var facing = CAMERA_FACING_BACK
        private set
    private var rotation = Frame.ROTATION_0
    /**
     * The preview size actually chosen, which may differ from the requested one; 0 until a camera
     * is first created.
     */
    var previewWidth = 0
        private set
    var previewHeight = 0
        private set

    private var requestedFps = 30.0f
    private var requestedPreviewWidth = 1024
    private var requestedPreviewHeight = 768
    private var focusMode: String? = null
    private var flashMode: String? = null

    // The preview needs a texture when there is no surface holder (never shown).
    private var dummySurfaceTexture: SurfaceTexture? = null

    private var processingThread: Thread? = null
    private val frameProcessor = FrameProcessingRunnable()
    /**
     * Arrays compare by identity, so the exact array the camera hands back finds the ByteBuffer
     * that wraps it.
     */
    private val bytesToByteBuffer = HashMap<ByteArray, ByteBuffer>()

    /** Stops the camera and releases the detector. */
    fun release() {
        synchronized(cameraLock) {
            // stop runs first, so the processing thread has ended before the detector is released.
            stop()
            frameProcessor.release()
        }
    }

    /** Opens the camera and starts the preview on the given surface. */
    @Throws(IOException::class)
    fun start(surfaceHolder: SurfaceHolder): CameraSource {
        synchronized(cameraLock) {
            if (camera != null) return this
            val opened = createCamera()
            camera = opened
            opened.setPreviewDisplay(surfaceHolder)
            opened.startPreview()
            startProcessing()
        }
        return this
    }

    /** Opens the camera without showing the preview. */
    @Throws(IOException::class)
    fun start(): CameraSource {
        synchronized(cameraLock) {
            if (camera != null) return this
            val opened = createCamera()
            camera = opened
            dummySurfaceTexture = SurfaceTexture(DUMMY_TEXTURE_NAME)
            opened.setPreviewTexture(dummySurfaceTexture)
            opened.startPreview()
            startProcessing()
        }
        return this
    }

    /** Stops the preview and the frame processing, and closes the camera. */
    fun stop() {
        synchronized(cameraLock) {
            // Deactivating wakes the waiting loop so it returns; without this, join would block
            // forever on an idle thread.
            frameProcessor.setActive(false)
            processingThread?.let {
                try {
                    it.join()
                } catch (e: InterruptedException) {
                    Timber.d("Frame processing thread interrupted on release.")
                }
            }
            processingThread = null
            // The buffers belonged to the closed camera; createCamera fills the map anew.
            bytesToByteBuffer.clear()

            camera?.let {
                it.stopPreview()
                it.setPreviewCallbackWithBuffer(null)
                // Clearing the targets can throw; the error is logged so the camera is still
                // released.
                try {
                    it.setPreviewTexture(null)
                    it.setPreviewDisplay(null)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to clear camera preview")
                }
                it.release()
            }
            camera = null
        }
    }

    /** Sets the flash mode if the camera supports it; returns whether it was set. */
    fun setFlashMode(mode: String): Boolean {
        synchronized(cameraLock) {
            // With no open camera nothing changes and false is returned.
            val cam = camera ?: return false
            val parameters = cam.parameters
            if (parameters.supportedFlashModes?.contains(mode) != true) return false
            parameters.flashMode = mode
            cam.parameters = parameters
            // Remembered so that the next createCamera applies the same mode.
            flashMode = mode
            return true
        }
    }

    /** Takes a JPEG picture; the preview goes on afterwards. */
    fun takePicture(shutter: ShutterCallback?, jpeg: PictureCallback?) {
        synchronized(cameraLock) {
            val cam = camera ?: return
            // The raw-image callback is null, so only the shutter and JPEG callbacks run.
            cam.takePicture(
                Camera.ShutterCallback { shutter?.onShutter() },
                null,
                Camera.PictureCallback { data, _ ->
                    jpeg?.onPictureTaken(data)
                    // The camera stops its preview to take a picture, so it is restarted here; the
                    // null check covers a camera closed meanwhile.
                    synchronized(cameraLock) {
                        camera?.startPreview()
                    }
                }
            )
        }
    }

    private fun startProcessing() {
        // A new thread for each start, since a finished Thread cannot be restarted; active is set
        // before start so the loop does not exit at once.
        processingThread = Thread(frameProcessor)
        frameProcessor.setActive(true)
        processingThread?.start()
    }

    @Throws(IOException::class)
    private fun createCamera(): Camera {
        val cameraId = getIdForRequestedCamera(facing)
        if (cameraId == -1) throw IOException("Could not find requested camera.")
        val cam = Camera.open(cameraId)

        val parameters = cam.parameters
        // A camera that lists no preview sizes fails the start.
        val previewSize = selectPreviewSize(parameters)
            ?: throw IOException("Could not find suitable preview size.")
        previewWidth = previewSize.width
        previewHeight = previewSize.height
        parameters.setPreviewSize(previewWidth, previewHeight)

        selectPreviewFpsRange(parameters)?.let {
            parameters.setPreviewFpsRange(
                it[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
            )
        }
        parameters.previewFormat = ImageFormat.NV21

        setRotation(cam, parameters, cameraId)

        focusMode?.let {
            if (parameters.supportedFocusModes?.contains(it) == true) parameters.focusMode = it
            else Timber.i("Camera focus mode: $it is not supported on this device.")
        }
        // Records what the parameters now hold, which is the camera's default when the requested
        // mode was unsupported.
        focusMode = parameters.focusMode

        flashMode?.let {
            if (parameters.supportedFlashModes?.contains(it) == true) parameters.flashMode = it
            else Timber.i("Camera flash mode: $it is not supported on this device.")
        }
        flashMode = parameters.flashMode

        cam.parameters = parameters

        // Four buffers: one for the frame being processed, one for the next pending frame, and
        // two for the camera to fill meanwhile.
        cam.setPreviewCallbackWithBuffer(CameraPreviewCallback())
        repeat(4) { cam.addCallbackBuffer(createPreviewBuffer()) }
        return cam
    }

    /** Picks the supported size closest to the requested one. */
    private fun selectPreviewSize(parameters: Camera.Parameters): Camera.Size? {
        // The score sums width and height differences; for 1024×768 requested, 1280×720 scores 256
        // + 48 = 304 and 800×600 scores 224 + 168 = 392, so 1280×720 wins. Ties go to the first
        // listed.
        return parameters.supportedPreviewSizes?.minByOrNull {
            Math.abs(it.width - requestedPreviewWidth) + Math.abs(it.height - requestedPreviewHeight)
        }
    }

    /** Picks the supported fps range closest to the requested fps. */
    private fun selectPreviewFpsRange(parameters: Camera.Parameters): IntArray? {
        // Camera fps ranges count thousandths of a frame per second, so 30 fps becomes 30000.
        val desired = (requestedFps * 1000.0f).toInt()
        // Each range scores the distance of both ends from the desired value; for 30000, [15000,
        // 30000] scores 15000 and [30000, 30000] scores 0.
        return parameters.supportedPreviewFpsRange?.minByOrNull {
            Math.abs(desired - it[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) +
                Math.abs(desired - it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])
        }
    }

    /** Turns the preview to match the display and records the rotation for the detector. */
    private fun setRotation(cam: Camera, parameters: Camera.Parameters, cameraId: Int) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val degrees = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)

        val angle: Int
        val displayAngle: Int
        // Front cameras are mirrored, so the display angle runs the other way. E.g. a back camera
        // with orientation 90 on a display turned 90 gives (90 - 90 + 360) % 360 = 0; a front
        // camera with orientation 270 on an unturned display gives angle 270 and display angle 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360
            displayAngle = (360 - angle) % 360 // mirrored
        } else {
            angle = (info.orientation - degrees + 360) % 360
            displayAngle = angle
        }
        // The angle is a multiple of 90, so this yields 0 to 3 quarter turns.
        rotation = angle / 90
        cam.setDisplayOrientation(displayAngle)
        parameters.setRotation(angle)
    }

    private fun createPreviewBuffer(): ByteArray {
        // NV21 has 12 bits per pixel; e.g. 1280×720 gives 11,059,200 bits, that is 1,382,400
        // bytes, and one byte more is added.
        val bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21)
        val sizeInBits = previewWidth.toLong() * previewHeight * bitsPerPixel
        val bufferSize = Math.ceil(sizeInBits / 8.0).toInt() + 1
        val byteArray = ByteArray(bufferSize)
        val buffer = ByteBuffer.wrap(byteArray)
        // Registered so setNextFrame can find the ByteBuffer for the array the camera hands back.
        bytesToByteBuffer[byteArray] = buffer
        return byteArray
    }

    private inner class CameraPreviewCallback : Camera.PreviewCallback {
        override fun onPreviewFrame(data: ByteArray, camera: Camera) {
            // Only stores the frame as pending, so the camera callback never waits for detection.
            frameProcessor.setNextFrame(data, camera)
        }
    }

    /**
     * Feeds the detector on its own thread. A new frame replaces a pending one that has not been
     * processed yet; the replaced buffer goes straight back to the camera.
     */
    private inner class FrameProcessingRunnable : Runnable {
        private val lock = Object()
        private var active = true
        private var pendingTimeMillis = 0L
        private var pendingFrameId = 0
        private var pendingFrameData: ByteBuffer? = null
        /**
         * Timestamps count from this moment, when the CameraSource was created.
         */
        private val startTimeMillis = System.currentTimeMillis()

        fun release() {
            detector.release()
        }

        fun setActive(active: Boolean) {
            synchronized(lock) {
                this.active = active
                lock.notifyAll()
            }
        }

        fun setNextFrame(data: ByteArray, camera: Camera) {
            synchronized(lock) {
                pendingFrameData?.let {
                    camera.addCallbackBuffer(it.array())
                    pendingFrameData = null
                }
                val buffer = bytesToByteBuffer[data]
                if (buffer == null) {
                    Timber.d("Skipping frame. Could not find ByteBuffer associated with the image data from the camera.")
                    return
                }
                pendingTimeMillis = System.currentTimeMillis() - startTimeMillis
                pendingFrameId++
                pendingFrameData = buffer
                lock.notifyAll()
            }
        }

        override fun run() {
            while (true) {
                val frame: Frame
                val data: ByteBuffer
                synchronized(lock) {
                    // Waits until a frame arrives or stop deactivates the loop; an interrupt ends
                    // the thread.
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait()
                        } catch (e: InterruptedException) {
                            Timber.d(e, "Frame processing loop terminated.")
                            return
                        }
                    }
                    if (!active) return

                    data = pendingFrameData!!
                    // Built under the lock so the size, id, timestamp and rotation belong to the
                    // data taken.
                    frame = Frame.Builder()
                        .setImageData(data, previewWidth, previewHeight, ImageFormat.NV21)
                        .setId(pendingFrameId)
                        .setTimestampMillis(pendingTimeMillis)
                        .setRotation(rotation)
                        .build()
                    // Clearing the slot lets setNextFrame store the next frame while this one is
                    // detected outside the lock.
                    pendingFrameData = null
                }

                try {
                    // Any exception from the detector is logged and the loop goes on.
                    detector.receiveFrame(frame)
                } catch (t: Throwable) {
                    Timber.e(t, "Exception thrown from receiver.")
                } finally {
                    // No cameraLock here: stop() holds it while it waits for this thread to end.
                    camera?.addCallbackBuffer(data.array())
                }
            }
        }
    }

    companion object {
        const val CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK
        const val CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT

        private const val DUMMY_TEXTURE_NAME = 100

        /** Returns the id of the first camera facing the given way, or -1. */
        private fun getIdForRequestedCamera(facing: Int): Int {
            // One CameraInfo is reused for each index; the lowest matching id wins.
            val info = Camera.CameraInfo()
            for (i in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, info)
                if (info.facing == facing) return i
            }
            return -1
        }
    }
}
