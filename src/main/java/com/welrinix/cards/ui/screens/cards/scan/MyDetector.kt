/*
 * Finds a card-like rectangle in camera frames by looking for two long horizontal edges, one above
 * the other. When enabled, detect copies the grayscale frame into OpenCV and can shrink it. It
 * then runs Canny edges, a horizontal box blur and thresholds, can redraw Hough segments on a
 * blank image, and blanks a middle band. detectRect turns contours into horizontal lines, keeps
 * the topmost and bottommost of the longest ones and checks their shape. It then scales, widens
 * and rotates the four corners. Tuning values t1 to t8 are pushed in from DataRepository
 * subscriptions.
 */
package com.welrinix.cards.ui.screens.cards.scan

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.welrinix.cards.data.repository.DataRepository
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType.CV_8UC1
import org.opencv.core.Mat
import org.opencv.core.MatOfInt4
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.imgproc.Imgproc.CHAIN_APPROX_SIMPLE
import org.opencv.imgproc.Imgproc.Canny
import org.opencv.imgproc.Imgproc.GaussianBlur
import org.opencv.imgproc.Imgproc.HoughLinesP
import org.opencv.imgproc.Imgproc.RETR_LIST
import org.opencv.imgproc.Imgproc.THRESH_BINARY
import org.opencv.imgproc.Imgproc.findContours
import org.opencv.imgproc.Imgproc.line
import org.opencv.imgproc.Imgproc.pyrDown
import org.opencv.imgproc.Imgproc.rectangle
import org.opencv.imgproc.Imgproc.threshold
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A simple [Detector] implementation that works with OpenCV to detect rectangles.
 */
class MyDetector : Detector<Array<org.opencv.core.Point>>() {

    /**
     * Detected area
     */
    private var lastSuccessfulDetection: Array<android.graphics.Point> = arrayOf()
    /**
     * Builds an axis-aligned box from the last accepted corners, held in top-left, top-right,
     * bottom-right, bottom-left order in unrotated full-frame pixels. Returns null until a
     * detection has succeeded. A failed frame does not clear the corners, so the last success is
     * kept. The paired size comes from the latest detect call.
     */
    fun getDetectedRect(): Pair<android.graphics.Point, Rect>? {
        if (lastSuccessfulDetection.size != 4) return null
        val left = min(lastSuccessfulDetection[0].x, lastSuccessfulDetection[3].x)
        val top = min(lastSuccessfulDetection[0].y, lastSuccessfulDetection[1].y)
        val right = max(lastSuccessfulDetection[1].x, lastSuccessfulDetection[2].x)
        val bottom = max(lastSuccessfulDetection[2].y, lastSuccessfulDetection[3].y)
        return android.graphics.Point(frame_width, frame_height) to Rect(left, top, right, bottom)
    }

    val COLOR_BLACK = Scalar(0.0, 0.0, 0.0, 255.0)
    val COLOR_WHITE = Scalar(255.0, 255.0, 255.0, 255.0)

    val paramsNoHough =
        listOf(55, 80, 40, 60, 18, 0, 0, 0).map { it.toDouble() }
    val paramsWithHough =
        listOf(55, 80, 31, 167, 11, 183, 175, 217).map { it.toDouble() }

    private var isProcessingEnabled = false
    var params = paramsWithHough
    /**
     * t1 and t2 are the Canny thresholds, t3 the box-blur width, t4 the threshold after it, t5 the
     * Gaussian window, t6 the Hough vote threshold, t7 the minimum segment length and t8 the
     * maximum gap. They start from paramsWithHough and are then overwritten by the subscriptions
     * in init.
     */
    var t1 = params[0]
    var t2 = params[1]
    var t3 = params[2]
    var t4 = params[3]
    var t5 = params[4]
    var t6 = params[5]
    var t7 = params[6]
    var t8 = params[7]

    private var frame_width = 0
    private var frame_height = 0

    init {
        DataRepository.testCVseek1.subscribe { value ->
            t1 = value.toDouble()
            Timber.d("t1: $value")
        }
        DataRepository.testCVseek2.subscribe { value ->
            t2 = value.toDouble()
            Timber.d("t2: $value")
        }
        DataRepository.testCVseek3.subscribe { value ->
            t3 = value.toDouble()
            Timber.d("t3: $value")
        }
        DataRepository.testCVseek4.subscribe { value ->
            t4 = value.toDouble()
            Timber.d("t4: $value")
        }
        DataRepository.testCVseek5.subscribe { value ->
            t5 = value.toDouble()
            Timber.d("t5: $value")
        }
        DataRepository.testCVseek6.subscribe { value ->
            t6 = value.toDouble()

            Timber.d("t6: $value")
        }
        DataRepository.testCVseek7.subscribe { value ->
            t7 = value.toDouble()
            Timber.d("t7: $value")
        }
        DataRepository.testCVseek8.subscribe { value ->
            t8 = value.toDouble()
            Timber.d("t8: $value")
        }
    }

    override fun detect(frame: Frame?): SparseArray<Array<org.opencv.core.Point>> {
        // With no frame, or with processing disabled, this reports no card and returns an empty
        // result without touching OpenCV.
        if (frame == null || !isProcessingEnabled) {
            DataRepository.vCardDetected.onNext(false)
            return SparseArray()
        }

        // drawCVGauss and testCVGauss read the same repository flag, so the Gaussian blur and the
        // second threshold switch on and off together.
        val drawCVGauss = DataRepository.testCVGauss
        val testCVGauss = DataRepository.testCVGauss
        val drawCVhough = DataRepository.testCVHough
        val isDownscale = DataRepository.testCVDownscale
        // Each of the two pyrDown passes halves both sides, so the factor is 4. It also divides
        // the window sizes and Hough lengths, and detectRect multiplies the corners back up by it.
        val downscaleFactor = if (isDownscale) 4.0 else 1.0
        params = paramsWithHough

        frame_width = frame.metadata.width
        frame_height = frame.metadata.height
        var width = frame_width
        var height = frame_height

        // Every Mat made for this frame goes into this list and is released at the end. src is
        // added before it may be replaced by img_4, so both are released.
        val matArray = ArrayList<Mat>()
        var src = Mat(height, width, CV_8UC1)

        if (isDownscale) {
            val resolutionDownscaleFactor = downscaleFactor.toInt()
            width /= resolutionDownscaleFactor
            height /= resolutionDownscaleFactor
        }
        val canny = Mat(height, width, CV_8UC1)
        val blur = Mat(height, width, CV_8UC1)
        var gauss = Mat(height, width, CV_8UC1)
        val th_blur = Mat(height, width, CV_8UC1)
        var th_gauss = Mat(height, width, CV_8UC1)
        matArray.add(src)
        matArray.add(canny)
        matArray.add(blur)
        matArray.add(gauss)
        matArray.add(th_blur)
        matArray.add(th_gauss)

        src.put(0, 0, frame.grayscaleImageData.array())

        if (isDownscale) {
            val img_2 = Mat()
            val img_4 = Mat()

            matArray.add(img_2)
            matArray.add(img_4)

            pyrDown(src, img_2)
            pyrDown(img_2, img_4)
            src = img_4
        }

        // window sizes are rounded up to the next odd number
        val blurLength = t3.toInt() / downscaleFactor.toInt()
        // The widths are divided before rounding up to odd. With downscale, t3 = 31 gives 7, and
        // t5 = 11 gives 2, which the rounding turns into 3.
        val gaussLength = t5.toInt() / downscaleFactor.toInt()
        Canny(src, canny, t1, t2)
        // The window is one pixel high, so edge pixels are spread along rows only. Long horizontal
        // edges stay bright, while short or vertical ones are diluted.
        Imgproc.blur(canny, blur, Size((blurLength + (blurLength + 1) % 2).toDouble(), 1.0))

        // With a window of 31 and t4 = 167, a pixel survives only when at least 21 of its 31
        // window pixels are edges.
        threshold(blur, th_blur, t4, 255.0, THRESH_BINARY)
        val blurWindowSize = (gaussLength + (gaussLength + 1) % 2).toDouble()
        if (drawCVGauss) {
            GaussianBlur(th_blur, gauss, Size(blurWindowSize, blurWindowSize), 0.0)
        } else {
            gauss = th_blur
        }
        if (testCVGauss) {
            threshold(gauss, th_gauss, 0.0, 255.0, THRESH_BINARY)
        } else {
            th_gauss = gauss
        }

        val lines = Mat()
        matArray.add(lines)
        // When Hough is enabled, the image is replaced by a fresh black one with only the found
        // segments drawn on it, so the contour search sees straight segments only.
        if (drawCVhough) {
            HoughLinesP(
                th_gauss,
                lines,
                1.0,
                Math.PI / 180,
                if (isDownscale) {
                    100
                } else {
                    t6.toInt()
                },
                t7 / downscaleFactor,
                t8 / downscaleFactor
            )
            th_gauss = Mat(height, width, CV_8UC1)
            matArray.add(th_gauss)
            th_gauss.setTo(COLOR_BLACK)
            val color_red = Scalar(200.0, 0.0, 0.0, 255.0)
            // Each row of lines holds one segment as x1, y1, x2, y2. With no segments the range is
            // empty and the image stays black.
            for (i in 0..lines.rows() - 1) {
                val start = Point(
                    lines.get(i, 0)[0],
                    lines.get(i, 0)[1]
                )
                val end = Point(
                    lines.get(i, 0)[2],
                    lines.get(i, 0)[3]
                )
                line(th_gauss, start, end, color_red, 5)
            }
        }
        val x = width.toDouble()
        // Take a working size of 320 by 180. The filled black rectangle then spans x 16 to 304 and
        // y about 77 to 103, so nothing in that band can form or join a line.
        val reducePx = x / 20
        // mask out the middle band of the frame
        rectangle(
            th_gauss,
            Point(reducePx, height * 3 / 7.0),
            Point(x - reducePx, height * 4 / 7.0),
            COLOR_BLACK,
            -1
        )

        val result = detectRect(
            th_gauss,
            Size(x, height.toDouble()),
            downscaleFactor
        )

        DataRepository.vCardDetected.onNext(result.size() > 0)
        for (mat in matArray) {
            mat.release()
        }

        return result
    }

    private fun detectRect(mat: Mat, originalSize: Size, scale: Double = 1.0): SparseArray<Array<org.opencv.core.Point>> {
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = ArrayList<MatOfInt4>()
        val hierarchyMat = Mat()
        findContours(mat, contours, hierarchyMat, RETR_LIST, CHAIN_APPROX_SIMPLE)
        hierarchyMat.release()

        val mapMaxHeight = originalSize.height

        val horizontalLines = mutableListOf<Line?>()
        for (contour in contours) {
            // Each contour becomes a Line from its leftmost to its rightmost point. The Line also
            // carries the smallest and largest y of the whole contour. An empty contour yields no
            // line.
            val point_1: org.opencv.core.Point? = contour.toArray().minByOrNull { it.x }
            val point_2: org.opencv.core.Point? = contour.toArray().maxByOrNull { it.x }
            val point_3: org.opencv.core.Point? = contour.toArray().minByOrNull { it.y }
            val point_4: org.opencv.core.Point? = contour.toArray().maxByOrNull { it.y }

            val line = if (point_1 == null || point_2 == null) {
                null
            } else {
                Line(
                    point_1,
                    point_2,
                    point_3?.y ?: 0.0,
                    point_4?.y ?: mapMaxHeight
                )
            }
            horizontalLines += line?.let { listOf(it) } ?: listOf()
        }

        contours.forEach { it.release() }
        var lines = horizontalLines.filterNotNull().toMutableList()
        if (lines.count() < 2) {
            return SparseArray()
        }

        // sort the lines by length, longest first
        if (lines.count() > 1) {
            lines.sortByDescending { it.distance() }
        }

        val longestLength = lines[0].distance()
        val referenceLength = 1.0 + longestLength

        // Keeps only lines within 20% of the longest one. With a longest length of 100,
        // referenceLength is 101, so lines longer than about 80.8 survive. The longest itself
        // always passes.
        lines = lines.filter { abs(it.distance() - referenceLength) / referenceLength < 0.2 }.toMutableList()

        // using the mean y of the lines, order the list of remaining lines
        if (lines.count() > 1) {
            // Image y grows downward, so after this ascending sort the first line is the highest
            // and the last is the lowest.
            lines.sortBy { it.meanY() }
        }
        var topline = lines.firstOrNull()
        var bottomline = lines.lastOrNull()
        // Line is not a data class, so this compares identity. It rejects the case where only one
        // line passed the length filter.
        if (topline == bottomline || topline == null || bottomline == null) {
            return SparseArray()
        }

        val points = SparseArray<Array<org.opencv.core.Point>>()
        // The top line is flattened to its contour's smallest y and the bottom line to its
        // largest. The box then encloses the full thickness of both edges. The checks below read
        // these changed Points.
        topline.setAsTopLine()
        bottomline.setAsBottomLine()
        val isBadRectangle = testIsBadRectangle(topline, bottomline)
        if (isBadRectangle) {
            return SparseArray()
        }

        val isBadProportions = testIsBadProportions(topline, bottomline)
        if (isBadProportions) {
            return SparseArray()
        }

        val isBadPlacement = testIsBadPlacement(topline, bottomline)
        if (isBadPlacement) {
            return SparseArray()
        }

        // These are the corners in clockwise order from top-left, the order that expandRectShape
        // and getDetectedRect index.
        val points_list = arrayOf(
            topline.mostLeft(),
            topline.mostRight(),
            bottomline.mostRight(),
            bottomline.mostLeft(),
        )

        points_list.forEach {
            it.x = it.x * scale
            it.y = it.y * scale
        }

        expandRectShape(points_list, originalSize)
        // The corners are stored before the rotation below, truncated to whole pixels.
        lastSuccessfulDetection = arrayOf(
            android.graphics.Point(points_list[0].x.toInt(), points_list[0].y.toInt()),
            android.graphics.Point(points_list[1].x.toInt(), points_list[1].y.toInt()),
            android.graphics.Point(points_list[2].x.toInt(), points_list[2].y.toInt()),
            android.graphics.Point(points_list[3].x.toInt(), points_list[3].y.toInt())
        )

        // rotate the points by 90 degrees
        points_list.forEach {
            // Maps (x, y) to (H - y, x), where H = originalSize.height * scale is the full frame
            // height. This is a 90 degree clockwise turn. With H = 720, (100, 50) becomes (670,
            // 100).
            val tmp = it.x
            it.x = originalSize.height * scale - it.y
            it.y = tmp
        }

        points.put(0, points_list)
        return points
    }

    private fun expandRectShape(p: Array<org.opencv.core.Point>, originalSize: Size) {

        // The side margin is a seventieth of the width passed in originalSize, which detect sets
        // to the working width. A width of 320 gives about 4.6.
        val ww = originalSize.width / 70.0

        val left = min(p[0].x, p[3].x)
        val left_x = min(p[0].y, p[1].y)
        val right = max(p[1].x, p[2].x)
        val right_y = max(p[2].y, p[3].y)

        p[0].x = left - ww
        p[0].y = left_x
        p[1].x = right + ww
        p[1].y = left_x
        p[2].x = right + ww
        p[2].y = right_y
        p[3].x = left - ww
        p[3].y = right_y
    }

    /**
     * Rejects the pair when the vertical gap is negative, or when the gap or the average width is
     * more than 2.5 times the other. With an average width of 300, a gap of 100 is rejected
     * because 300 > 250, and a gap of 150 is kept.
     */
    private fun testIsBadProportions(topLine: Line, bottomLine: Line): Boolean {

        // topline and bottomline are in the format [point1, point2, miny, maxy]
        val length = bottomLine.meanY() - topLine.meanY()
        val topLen = abs(topLine.p1.x - topLine.p2.x)
        val bottomLen = abs(bottomLine.p1.x - bottomLine.p2.x)
        val avgWidth = (topLen + bottomLen) / 2.0
        val treshold = 2.5
        if (length < 0) {
            return true
        }
        if (length > avgWidth * treshold) {
            return true
        }
        if (avgWidth > length * treshold) {
            return true
        }
        return false
    }

    /**
     * Measures how far the left ends and the right ends lean from vertical. It rejects only when
     * both sides lean more than 15 degrees. An offset of 30 over a height of 100 leans about 16.7
     * degrees. Equal y values make the division infinite and the angle 90.
     */
    private fun testIsBadRectangle(topLine: Line, bottomLine: Line): Boolean {
        val getDeg = { p1: org.opencv.core.Point, p2: org.opencv.core.Point ->
            Math.toDegrees(atan((p2.x - p1.x).absoluteValue / (p1.y - p2.y).absoluteValue))
        }
        val deg1 = getDeg(bottomLine.mostLeft(), topLine.mostLeft())
        val deg2 = getDeg(bottomLine.mostRight(), topLine.mostRight())
        val degThres = 15.0
        return deg1 > degThres && deg2 > degThres
    }

    private fun testIsBadPlacement(topLine: Line, bottomLine: Line): Boolean {
        return false
    }

    /**
     * Returns a bitmap with the image of the current frame.
     *
     * @param source - image data
     * @param size - expected image size
     * @param rotate - rotate image 90 degrees if true
     */
    private fun getBitmap(
        source: Mat,
        size: Size,
        rotate: Boolean = true,
        contours: List<MatOfPoint>? = null,
        contoursColor: Scalar? = null
    ): Bitmap {
        // dest is made with width and height swapped for the rotated case. cvtColor and
        // Core.rotate resize it to what they produce.
        val dest = Mat(size.width.toInt(), size.height.toInt(), 0, Scalar(4.0))

        if (rotate) {
            val temp = Mat(size.height.toInt(), size.width.toInt(), 0, Scalar(4.0))
            Imgproc.cvtColor(source, temp, Imgproc.COLOR_GRAY2RGBA, 4)
            drawContours(contours, temp, contoursColor)
            Core.rotate(
                temp, dest, Core.ROTATE_90_CLOCKWISE
            )
        } else {
            Imgproc.cvtColor(source, dest, Imgproc.COLOR_GRAY2RGBA, 4)
            drawContours(contours, dest, contoursColor)
        }

        val bitmap = Bitmap.createBitmap(dest.cols(), dest.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(dest, bitmap)
        return bitmap
    }

    /**
     * When contours are given, the image is first cleared to black, so only the contours show.
     * They are drawn in red unless another color is passed.
     */
    private fun drawContours(contours: List<MatOfPoint>?, temp: Mat, contoursColor: Scalar?) {
        contours?.let {
            temp.setTo(COLOR_BLACK)
            val color = contoursColor ?: Scalar(255.0, 0.0, 0.0)
            contours.forEachIndexed { index, _ ->
                Imgproc.drawContours(temp, contours, index, color)
            }
        }
    }

    class Line(
        val p1: org.opencv.core.Point,
        val p2: org.opencv.core.Point,
        val minY: Double,
        val maxY: Double
    ) {
        fun distance(): Double {
            return sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y))
        }

        fun meanY(): Double {
            return (p1.y + p2.y) / 2
        }

        fun mostLeft(): org.opencv.core.Point {
            return if (p1.x < p2.x) p1 else p2
        }

        fun mostRight(): org.opencv.core.Point {
            return if (p1.x > p2.x) p1 else p2
        }

        fun setAsTopLine() {
            p1.y = minY
            p2.y = minY
        }

        fun setAsBottomLine() {
            p1.y = maxY
            p2.y = maxY
        }
    }

    fun disableProcessing() {
        isProcessingEnabled = false
    }

    /**
     * This must be called before detect returns anything. Until then every frame reports no card.
     */
    fun enableProcessing() {
        isProcessingEnabled = true
    }
}
