/*
 * Captures an EditText's text colors and its text size in pixels once, at construction; later
 * changes to the view are not reflected here.
 */
package com.huawei.astp.macle.ui.input

import android.content.res.ColorStateList
import android.widget.EditText

class MaInputDefaultStyle(editText: EditText) {
    val textColors : ColorStateList = editText.textColors
    val textSize : Float = editText.textSize
}
