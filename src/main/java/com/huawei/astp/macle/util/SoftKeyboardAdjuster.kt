/*
 * Resizes an activity's content child to the visible window height whenever a global layout
 * changes it, so content stays above the soft keyboard. attach only constructs an instance; the
 * constructor registers a layout listener that holds it, and each callback compares the visible
 * height with the last one seen before touching the layout params.
 */
package com.huawei.astp.macle.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class SoftKeyboardAdjuster private constructor(activity: Activity, isFullScreenFeature: Boolean) {
    private val contentView: View
    private val contentParams: FrameLayout.LayoutParams
    private fun adjustContentHeight(activity: Activity) {
        val newVisibleHeight = computeVisibleHeight(activity)
        if (newVisibleHeight != lastVisibleHeight) {
            val screenHeight = contentView.rootView.height - PathUtil.getNavigationBarHeight(activity)
            val heightDiff = screenHeight - newVisibleHeight
            // A hidden part larger than a quarter of the usable height counts as the keyboard
            // showing, and the RomUtils device checks force the same path. Example: root 2400
            // minus navigation bar 100 gives 2300; visible 1400 hides 900, more than 575, so the
            // height becomes 1400; visible 2250 hides 50, so it stays 2300.
            contentParams.height = if (heightDiff > screenHeight / 4 || RomUtils.isMiuiDevice()
                || RomUtils.isOppoDevice() || RomUtils.isVivoDevice()
            ) {
                screenHeight - heightDiff
            } else {
                screenHeight
            }
            contentView.requestLayout()
            lastVisibleHeight = newVisibleHeight
        }
    }

    private fun computeVisibleHeight(activity: Activity): Int {
        val visibleRect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(visibleRect)
        val visibleTop = visibleRect.top

        val displayFrame = Rect()
        contentView.getWindowVisibleDisplayFrame(displayFrame)
        // Adds the decor frame's top offset to the content's visible frame height, e.g. top 80 and
        // a frame from 80 to 1480 give 1480.
        return displayFrame.bottom - displayFrame.top + visibleTop
    }

    companion object {
        fun attach(activity: Activity, isFullScreenFeature: Boolean) {
            SoftKeyboardAdjuster(activity, isFullScreenFeature)
        }
    }

    /**
     * Starting at 0 makes the first layout callback with a nonzero visible height apply a height.
     */
    private var lastVisibleHeight = 0

    init {
        val content = activity.findViewById<View>(android.R.id.content) as FrameLayout
        contentView = content.getChildAt(0)
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            adjustContentHeight(activity)
        }
        contentView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        contentParams = contentView.layoutParams as FrameLayout.LayoutParams
    }
}
