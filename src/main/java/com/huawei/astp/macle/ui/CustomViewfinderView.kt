/*
 * Draws a barcode-scanner viewfinder over the journeyapps ViewfinderView. It draws eight corner
 * bars around the framing rectangle and a dimmed mask outside it. Inside, it shows either the
 * captured result bitmap or a moving gradient scan line plus possible result points. onDraw reads
 * framingRect and previewSize from the parent, draws everything in one pass, then schedules its
 * own redraw of the frame area every CUSTOM_ANIMATION_DELAY ms, which is what moves the scan line.
 * scanLinePosition is the state carried between frames, and initLinearGradient reads it to build a
 * fresh shader each time.
 */
package com.huawei.astp.macle.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.util.TypedValue
import com.journeyapps.barcodescanner.ViewfinderView

class CustomViewfinderView(context: Context, attrs: AttributeSet?) : ViewfinderView(context, attrs) {
    /**
     * Rebuilt by initLinearGradient on every scanning frame before it is used, so a value assigned
     * from outside does not last.
     */
    var linearGradient: LinearGradient? = null
    /**
     * Offset in pixels of the scan line below frame.top, advanced and wrapped inside onDraw.
     */
    var scanLinePosition = 0
    /**
     * Fraction of the frame's width or height that each corner bar spans, so a 400 px wide frame
     * gives 40 px horizontal arms.
     */
    var lineRate = 0.1f
    var lineDepth = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        4f, resources.displayMetrics
    )
    var lineColor = -0x1
    private var scanLineDepth = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        4f, resources.displayMetrics
    )
    var scanLineDy = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        3f, resources.displayMetrics
    )
    var positions = floatArrayOf(0.0f, 0.5f, 1.0f)
    /**
     * All three stops are equal, so with positions 0, 0.5 and 1 the gradient paints one uniform
     * color across the frame.
     */
    private var scanLineColor = intArrayOf(-0x1, -0x1, -0x1)

    /**
     * Builds a horizontal gradient from rect.left to rect.right at the current scan line height,
     * and CLAMP repeats the end colors past that span.
     */
    private fun initLinearGradient(rect: Rect) {
        val endX: Float = (rect.right).toFloat()
        val scanLineY = (rect.top + scanLinePosition).toFloat()
        linearGradient = LinearGradient(
            (rect.left).toFloat(), scanLineY, endX, scanLineY,
            scanLineColor, positions, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        // Called first so framingRect and previewSize match the current view and preview. If
        // either is still null, nothing is drawn and no redraw is posted, so the animation pauses
        // until something else invalidates the view.
        refreshSizes()
        val frame = framingRect
        val previewFrame = previewSize
        if (frame == null || previewFrame == null) {
            return
        }
        val width = width
        val height = height
        // Eight bars, two per corner, each lineDepth thick and lineRate of the frame side long,
        // lie just inside the frame edges, so the mask drawn next does not cover them.
        paint.color = lineColor
        val left = frame.left.toFloat()
        val top = frame.top.toFloat()
        canvas.drawRect(left, top, left + frame.width() * lineRate, frame.top + lineDepth, paint)
        val left2 = frame.left.toFloat()
        val top2 = frame.top.toFloat()
        canvas.drawRect(left2, top2, left2 + lineDepth, top2 + frame.height() * lineRate, paint)
        val left3 = (frame.right - frame.width() * lineRate).toFloat()
        val top3 = frame.top.toFloat()
        canvas.drawRect(left3, top3, frame.right.toFloat(), top3 + lineDepth, paint)
        val left4 = (frame.right.toFloat() - lineDepth).toFloat()
        val top4 = frame.top.toFloat()
        canvas.drawRect(
            left4,
            top4,
            frame.right.toFloat(),
            top4 + frame.height() * lineRate,
            paint
        )
        val left5 = frame.left.toFloat()
        canvas.drawRect(
            left5,
            frame.bottom - lineDepth,
            left5 + frame.width() * lineRate,
            frame.bottom.toFloat(),
            paint
        )
        val left6 = frame.left.toFloat()
        canvas.drawRect(
            left6,
            (frame.bottom - frame.height() * lineRate).toFloat(),
            left6 + lineDepth,
            frame.bottom.toFloat(),
            paint
        )
        val left7 = (frame.right - frame.width() * lineRate).toFloat()
        canvas.drawRect(
            left7,
            frame.bottom.toFloat() - lineDepth,
            frame.right.toFloat(),
            frame.bottom.toFloat(),
            paint
        )
        canvas.drawRect(
            (frame.right - lineDepth).toFloat(), (frame.bottom - frame.height() * lineRate).toFloat(),
            frame.right.toFloat(), frame.bottom.toFloat(), paint
        )
        // The mask fills the strips above, left of, right of and below the frame. It uses
        // resultColor while a result bitmap is shown and maskColor otherwise.
        paint.color = if (resultBitmap != null) resultColor else maskColor
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top.toFloat(), paint)
        canvas.drawRect(0f, frame.top.toFloat(), frame.left.toFloat(), (frame.bottom + 1).toFloat(), paint)
        canvas.drawRect(
            (frame.right + 1).toFloat(), frame.top.toFloat(), width.toFloat(),
            (frame.bottom + 1).toFloat(), paint
        )
        canvas.drawRect(0f, (frame.bottom + 1).toFloat(), width.toFloat(), height.toFloat(), paint)
        if (resultBitmap != null) {
            paint.alpha = 160
            canvas.drawBitmap(resultBitmap, null, frame, paint)
        } else {
            // scanLineDy is truncated to whole pixels, so 3 dp at density 1.5 is 4.5 and steps 4
            // px. With a 400 px frame the offset reaches 400 after 100 frames and wraps to 0 on
            // the 101st, since only a value above frame.height() resets it.
            scanLinePosition += scanLineDy.toInt()
            if (scanLinePosition > frame.height()) {
                scanLinePosition = 0
            }

            initLinearGradient(frame)
            paint.shader = linearGradient
            val scanLineX: Float = (frame.left).toFloat()
            val scanLineY = (frame.top + scanLinePosition).toFloat()
            canvas.drawRect(
                scanLineX,
                scanLineY,
                (frame.right).toFloat(),
                scanLineY + scanLineDepth,
                paint
            )
            // Clearing the shader keeps the result-point circles and the next frame's corner bars
            // in plain colors.
            paint.shader = null
            // Maps preview coordinates into the frame: a 600 px wide frame over a 1200 px wide
            // preview gives 0.5, so a point at x 300 is drawn at frameLeft + 150.
            val scaleX = frame.width() / previewFrame.width.toFloat()
            val scaleY = frame.height() / previewFrame.height.toFloat()
            val currentPossible = this.lastPossibleResultPoints
            val currentLast = this.possibleResultPoints
            val frameLeft = frame.left
            val frameTop = frame.top
            // Points gathered since the last frame are drawn large, then the list is replaced with
            // an empty one and the batch becomes lastPossibleResultPoints. The next frame draws
            // that batch as small dots and then drops it.
            if (currentLast.isEmpty()) {
                lastPossibleResultPoints = null
            } else {
                possibleResultPoints = ArrayList(5)
                lastPossibleResultPoints = currentLast
                paint.alpha = 160
                paint.color = resultPointColor
                for (point in currentLast) {
                    canvas.drawCircle(
                        (frameLeft + (point.x * scaleX).toInt()).toFloat(),
                        (frameTop + (point.y * scaleY).toInt()).toFloat(),
                        6f, paint
                    )
                }
            }
            if (currentPossible != null) {
                paint.alpha = 80
                paint.color = resultPointColor
                for (point in currentPossible) {
                    canvas.drawCircle(
                        (frameLeft + (point.x * scaleX).toInt()).toFloat(),
                        (frameTop + (point.y * scaleY).toInt()).toFloat(),
                        3f, paint
                    )
                }
            }
        }
        // Only the frame rectangle is invalidated, so this loop repaints the scan area and not the
        // mask outside it.
        postInvalidateDelayed(
            CUSTOM_ANIMATION_DELAY, frame.left, frame.top,
            frame.right, frame.bottom
        )
    }

    companion object {
        // Time (millis) to wait before refresh the viewfinder.
        const val CUSTOM_ANIMATION_DELAY = 16L
    }
}
