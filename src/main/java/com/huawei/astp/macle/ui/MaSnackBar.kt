/*
 * Shows a custom toast inside a Material Snackbar anchored to the activity's
 * mini_program_frame_base view. The constructor strips the Snackbar's own text, action, padding
 * and background, centres it, and adds the inflated show_toast layout, remembering that layout's
 * declared size. showToast restores that size, sets icon, optional image, mask and text, shows the
 * snackbar and, when a duration is given, schedules hideToast. startTime is shared, so a later
 * showToast makes an earlier pending hide do nothing.
 */
package com.huawei.astp.macle.ui

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.huawei.astp.macle.R
import com.huawei.astp.macle.util.DisplayUtil

class MaSnackBar(private val activity: MaBaseActivity) {
    /**
     * Time of the latest showToast; delayed hides compare against it.
     */
    private var startTime: Long = 0
    private val snackbar : Snackbar = Snackbar.make(activity.findViewById(R.id.mini_program_frame_base), "", Snackbar.LENGTH_INDEFINITE)
    private val snackBarLayout : Snackbar.SnackbarLayout = snackbar.view as Snackbar.SnackbarLayout
    private val maskView : LinearLayout = activity.findViewById(R.id.mask)
    private var snackBarView: View? = null
    /**
     * Width and height from show_toast's own layout params, restored on each showToast.
     */
    private var toastWidth = 0
    private var toastHeight = 0

    init {
        snackBarLayout.apply {
            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT

            val textView = findViewById<TextView>(R.id.snackbar_text)
            val buttonView = findViewById<Button>(R.id.snackbar_action)

            textView.visibility = View.INVISIBLE
            buttonView.visibility = View.INVISIBLE

            // Centred params with the wrap-content size replace the original ones, so the snackbar
            // sits in the middle of its parent.
            val layoutParams = FrameLayout.LayoutParams(layoutParams.width, layoutParams.height).apply {
                gravity = Gravity.CENTER
            }
            setPadding(0, 0, 0, 0)
            setBackgroundColor(Color.TRANSPARENT)

            this.layoutParams = layoutParams
        }

        snackBarView = LayoutInflater.from(snackBarLayout.context).inflate(R.layout.show_toast, snackBarLayout, false)

        val customWidth = snackBarView!!.layoutParams.width
        val customHeight = snackBarView!!.layoutParams.height
        toastWidth = customWidth
        toastHeight = customHeight
        val customLayoutParams = LinearLayout.LayoutParams(customWidth, customHeight).apply {
            gravity = Gravity.CENTER
        }
        snackBarLayout.addView(snackBarView, customLayoutParams)
    }

    /**
     * Counts display width: chars from 0x391 to 0xFFE5 count 2, chars up to 0xFF count 1, others
     * 0. It stops at the char where the count reaches maxLen, or where a wide char lands on maxLen
     * - 1, and keeps text through that char; e.g. "abcdef" with maxLen 4 stops at i = 3 and
     * returns "abcd". If the stop is at index 0 or never happens, the title is returned whole.
     */
    private fun handleToastTitle(title: String, maxLen: Int): String {
        if(TextUtils.isEmpty(title)) return title
        val chars = title.toCharArray()
        val len = title.length
        var i = 0
        var cnt = 0
        while (i < len) {
            val ch = chars[i]
            if (ch.code in 0x391..0xFFE5) cnt += 2
            else if (ch.code in 0x0..0xFF) cnt++
            if (cnt == maxLen || (ch.code in 0x391..0xFFE5 && cnt == maxLen - 1)) break
            i++
        }
        if (i == 0 || i == len) return title
        return title.substring(0, i + 1)
    }

    fun hideToast() {
        // Posted with runOnUiThread, so the delayed callback or any other thread can call this.
        val runnable = Runnable {
            maskView.visibility = View.GONE
            snackbar.dismiss()
        };
        activity.runOnUiThread(runnable)
    }

    fun showToast(toastTitle: String, icon: String, mask: Boolean, duration: Long? = null, image: String? = null) {
        val view = snackBarView!!
        val toastImage : ImageView = view.findViewById(R.id.toastImage)
        toastImage.visibility = View.VISIBLE
        val toastText : TextView = view.findViewById(R.id.toastText)
        val layoutParams : ViewGroup.LayoutParams = view.layoutParams

        // Reset on every call because the "none" case raises it to 2 and resizes the toast.
        toastText.maxLines = 1
        layoutParams.width = toastWidth
        layoutParams.height = toastHeight
        view.layoutParams = layoutParams

        // Unknown icon values keep the image visible with whatever drawable it already had.
        when (icon) {
            "success" -> {
                toastImage.setImageResource(R.drawable.success);
            }
            "error" -> {
                toastImage.setImageResource(R.drawable.error);
            }
            "loading" -> {
                toastImage.setImageResource(R.drawable.loading_animation);
                val animationDrawable : AnimationDrawable = toastImage.drawable as AnimationDrawable
                animationDrawable.start()
            }
            "none" -> {
                // Text-only toast: no icon, fixed 200 dp width, height wrapping up to two lines.
                toastImage.visibility = View.GONE
                layoutParams.width =  DisplayUtil.instance.dpToPx(activity, 200.0)
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                view.layoutParams = layoutParams
                toastText.maxLines = 2
            }
        }

        // A non-null image is loaded by Glide into the same ImageView, replacing the icon
        // drawable; with icon "none" that view stays hidden.
        if (null != image){
            Glide.with(activity).load(image).into(toastImage)
        }

        if (mask) {
            maskView.visibility = View.VISIBLE
        } else {
            maskView.visibility = View.GONE
        }

        toastText.text = toastTitle

        snackbar.show()

        startTime = System.currentTimeMillis()
        // Example: shown at 0 with 2000 ms and again at 1500; the first callback at 2000 sees 500
        // ms elapsed and returns, leaving the toast to the second call's own timer.
        if (duration != null) {
            snackbar.duration = duration.toInt()
            // Without a Looper on the calling thread nothing is scheduled and the toast stays
            // until hideToast is called.
            val handler = Handler(Looper.myLooper() ?: return)
            handler.postDelayed({
                val currentTime = System.currentTimeMillis()
                val elapsedTime = currentTime - startTime
                if (elapsedTime < duration) {
                    return@postDelayed
                }
                hideToast()
            }, duration)
        }
    }
}
