/*
 * Animation listener that sets the given tab bar to GONE once its hide animation ends, so the bar
 * stays laid out while it slides away.
 */
package com.huawei.astp.macle.api

import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout

internal class HideTabBarAnimationListener(private val tabBar: LinearLayout) :
    Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {
        tabBar.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
