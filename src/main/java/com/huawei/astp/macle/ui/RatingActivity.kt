/*
 * Lets the user rate a mini app with one to five stars and an optional comment. onCreate reads the
 * app id and name and shows the logo, fetching it through RatingLogoCallback when none was passed.
 * It then lights all five stars and wires the listeners. Star taps set currentScore, and the
 * submit button sends the score and comment on a worker thread, with ReportRatingCallback handling
 * the result. The activity also acts as the comment field's TextWatcher to show a character count.
 */
package com.huawei.astp.macle.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.huawei.astp.macle.R
import com.huawei.astp.macle.util.MacleApiRequests

class RatingActivity : BaseActivity(), TextWatcher {
    val TAG = "RatingActivity"
    private lateinit var submitButton: Button
    private lateinit var appId: String
    /**
     * Array order defines the score: the position plus one is the number of stars.
     */
    private val starIndexIds = arrayOf(
        R.id.rating_star_1,
        R.id.rating_star_2,
        R.id.rating_star_3,
        R.id.rating_star_4,
        R.id.rating_star_5,
    )
    /**
     * Starts at 5 to match the five stars lit in onCreate.
     */
    private var currentScore = 5

    /**
     * 点亮当前指定的星星，以及该星星前面的所有星星，其他都全部置灰，且将currentScore进行更新
     * @param viewId The id of clicked star element
     */
    private fun handleStarClick(viewId: Int) {
        // Clicking the third star gives index 2, lights stars 0 to 2 and sets the score to 3. An
        // unknown id gives -1, which greys every star and sets the score to 0, and reportRating
        // rejects 0.
        val index = starIndexIds.indexOf(viewId)
        for (i in starIndexIds.indices) {
            findViewById<ImageView>(starIndexIds[i]).setImageResource(
                if (i <= index) R.drawable.rating_star_full else R.drawable.rating_star_empty)
        }
        currentScore = index + 1
    }

    private fun initListeners() {
        findViewById<EditText>(R.id.rating_text).addTextChangedListener(this)
        for (i in starIndexIds) {
            findViewById<ImageView>(i).setOnClickListener { handleStarClick(i) }
        }
        submitButton = findViewById(R.id.submit_rating_button)
        submitButton.setBackgroundResource(R.drawable.permission_allow_shape)
        submitButton.setOnClickListener { reportRating(currentScore) }
    }

    private fun initLogoImg() {
        val bundle = this.intent.extras
        // get(...).toString() accepts the extra whatever its stored type.
        val appLogoUrl = bundle?.get("appLogo")?.toString()
        val appLogoImg = findViewById<ImageView>(R.id.rating_mini_app_logo)
        if (!TextUtils.isEmpty(appLogoUrl)) {
            Glide.with(this)
                .load(appLogoUrl)
                .into(appLogoImg)
        } else {
            // 需查询轻应用详情
            Thread {
                val callback = RatingLogoCallback(this, appLogoImg)
                MacleApiRequests.requestLatestVersion(appId, callback)
            }.start()
        }
    }

    private fun reportRating(score: Int) {
        // Rejects 0, which handleStarClick produces for an unknown star id.
        if (score < 1 || score > 5) {
            Log.e(TAG, "rating score invalid.")
            return
        }
        val callback = ReportRatingCallback(this)
        val commentEditText = findViewById<EditText>(R.id.rating_text)
        // Newlines are sent as a literal backslash followed by n, and missing text becomes an
        // empty comment.
        val comment = commentEditText.text?.toString()?.replace("\n", "\\n") ?: ""
        Thread {
            MacleApiRequests.submitFeedback(appId, score, comment, callback)
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // appId is lateinit, so it must be set before initLogoImg or any submit reads it.
        appId = intent.getStringExtra("appId") ?: ""
        val appName = intent.getStringExtra("appName") ?: ""
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.elevation = 0f
        toolbar?.title = resources.getString(R.string.rating)
        toolbar?.setBackgroundDrawable(resources.getDrawable(R.drawable.setting_actionbar_shape))
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initLogoImg()
        findViewById<TextView>(R.id.rating_mini_app_name)?.text = appName
        // Light five star by default
        for (i in starIndexIds.indices) {
            // All stars start full, matching the initial currentScore of 5.
            findViewById<ImageView>(starIndexIds[i]).setImageResource(
                R.drawable.rating_star_full)
        }
        initListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        // Shows the current length against 200, e.g. 37 characters show "37/200".
        findViewById<TextView>(R.id.rating_comment_count).text = StringBuilder(charSequence?.length.toString()).append("/200").toString()
    }

    override fun afterTextChanged(editable: Editable?) {
    }
}
