/*
 * Shows extra details of a mini app passed in the intent extras under "appInfo": the owner name,
 * plus the creation and modification times reformatted as year/month/day. onCreate sets the layout
 * and toolbar before calling initView, which looks up views that exist only after setContentView.
 */
package com.huawei.astp.macle.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.RsMiniAppInfo
import java.text.SimpleDateFormat
import java.util.Locale

class DetailMoreInfoActivity : BaseActivity() {
    private fun initView() {
        val bundle = intent.extras
        // Without the extra, the screen keeps the layout's default texts.
        val info = bundle?.getParcelable<RsMiniAppInfo>("appInfo") ?: return
        val developerName = findViewById<TextView>(R.id.app_developer)
        developerName.text = info.ownerName

        // Timestamps must be ISO 8601 with a zone suffix such as Z or +08:00, and parse throws
        // ParseException on text that does not match.
        val dataFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US)

        // A null or empty time skips its field, leaving the layout's text in place.
        if (!TextUtils.isEmpty(info.modifyTime)) {
            val updateTimeString = dataFormat.parse(info.modifyTime)
            val updateTime = findViewById<TextView>(R.id.update_time)
            updateTime.text = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(updateTimeString)
        }

        if (!TextUtils.isEmpty(info.createTime)) {
            val registerTimeString = dataFormat.parse(info.createTime)
            val registerTime = findViewById<TextView>(R.id.register_time)
            registerTime.text = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(registerTimeString)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_detail_more_info)

        val detailToolbar = findViewById<Toolbar>(R.id.toolbar)
        detailToolbar?.elevation = 0f
        detailToolbar?.title = this@DetailMoreInfoActivity.getString(R.string.more_information_str)
        this.setSupportActionBar(detailToolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
