/*
 * A plain LinearLayout whose only job is to inflate the page_inactive layout into itself when it
 * is constructed.
 */
package com.huawei.astp.macle.engine

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.huawei.astp.macle.R

@SuppressLint("ViewConstructor")
class InactivePage(context: Context) : LinearLayout(context) {

    init {
        View.inflate(context, R.layout.page_inactive, this)
    }
}
