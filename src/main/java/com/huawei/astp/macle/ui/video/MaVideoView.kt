/*
 * Extends VideoView so that each start and pause, whether called from code or from the attached
 * MediaController, also calls the PlayPauseListener after the player acts.
 */
package com.huawei.astp.macle.ui.video

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class MaVideoView : VideoView {

    constructor(context: Context?) : this(context, null) {}
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    /**
     * Must be set through setPlayPauseListener before start or pause, or the lateinit access
     * throws.
     */
    lateinit var listener : PlayPauseListener

    interface PlayPauseListener{
        fun onPlay()
        fun onPause()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun pause() {
        super.pause()
        listener.onPause()
    }

    fun setPlayPauseListener(listener: PlayPauseListener) {
        this.listener = listener
    }

    override fun start() {
        super.start()
        listener.onPlay()
    }
}
