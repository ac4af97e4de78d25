/*
 * Full-screen image viewer. It reads image URLs and a start index from the intent and builds one
 * ImageView per URL up front, with Glide loading into each. A ViewPager pages through those
 * prebuilt views via MyAdapter. A bottom counter "n/total" follows the current page, and a tap on
 * an image or the back key closes the activity.
 */
package com.huawei.astp.macle.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.huawei.astp.macle.R

class PreviewImageActivity : BaseActivity() {
    /**
     * Used by the adapter's click listener to finish this activity.
     */
    val activity: PreviewImageActivity = this
    private val TAG = "PreviewImageActivity"
    /**
     * Zero-based index of the page shown. It starts from the intent value and is updated while
     * scrolling.
     */
    private var currentPosition: Int = 0
    /**
     * Filled once in onCreate, in the same order as images. The adapter adds and removes these
     * same instances rather than creating new ones.
     */
    private val views = ArrayList<View>()
    private lateinit var images: ArrayList<String>

    private fun loadData() {
        val intent = intent
        if (intent != null) {
            // Falls back to the first image when no position is passed.
            currentPosition = intent.getIntExtra("currentPosition", 0)
            images = intent.getStringArrayListExtra("images") as ArrayList<String>
        }
    }

    /**
     * index is one-based, e.g. the second of five images shows "2/5".
     */
    private fun updateBottomIndex(index: Int) {
        val indexTextView = findViewById<TextView>(R.id.image_position)
        indexTextView.text = "$index/${images.size}"
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_image)
        val imageViewPager: ViewPager = findViewById(R.id.image_viewpager)

        loadData()
        // Every image starts loading at creation, not when its page is first shown.
        for (url in images) {
            val imageView = ImageView(this)
            Glide.with(this)
                .load(url)
                .listener(object : RequestListener<Drawable?> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        Log.d(TAG, "Glide failed: $e")
                        // Returning false lets Glide carry on with its normal failure handling for
                        // the target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide put the drawable into the ImageView as usual.
                        return false
                    }
                })
                .into(imageView)
            views.add(imageView)
        }

        imageViewPager.adapter = MyAdapter()
        // The adapter is set first so that the requested position refers to existing pages.
        imageViewPager.currentItem = currentPosition
        imageViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPx: Int) {
                // Fires during a drag with the left-most visible page, so the counter can change
                // before a page is selected.
                currentPosition = position
                updateBottomIndex(currentPosition + 1)
            }

            override fun onPageSelected(position: Int) {
                updateBottomIndex(position + 1)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Skipped for an empty list, so no "1/0" is shown.
        if (images.size > 0) {
            updateBottomIndex(currentPosition + 1)
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d("onKeyDown", "onKeyDown: ")
        // Back closes the viewer directly and consumes the event.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            this.finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    inner class MyAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return images.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the view itself as the page key, so plain equality matches
            // them.
            return view == obj
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE tells ViewPager to treat every page as changed whenever the data set
            // is refreshed.
            return POSITION_NONE
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // The view stays in views, so it can be attached again when its page comes back.
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Reuses the prebuilt view. destroyItem must have detached it first, because Android
            // rejects adding a view that still has a parent.
            val view = views[position]
            container.addView(view)
            view.setOnClickListener {
                activity.finish()
            }
            return view
        }
    }
}
