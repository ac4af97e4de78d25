/*
 * Turns an optional MaInputStyle into values that can be applied to an EditText: a color int, a
 * pixel font size, a weight, an alignment string and a Typeface. Without a style, only typeface is
 * set, copied from the EditText. The other fields then keep their sentinel defaults: -1 for color
 * and weight, NaN for size, and empty for alignment.
 */
package com.huawei.astp.macle.ui.input

import android.app.Activity
import android.graphics.Typeface
import android.text.TextUtils
import android.widget.EditText
import com.huawei.astp.macle.util.ColorUtil

class MaTextStyle( inputStyle: MaInputStyle?,activity: Activity,editText: EditText) {
    private val TAG = "MaInput TextStyle"
    private val fontFamilyName = "sans-serif-thin"

    var color: Int = -1
    var fontSize: Float = Float.NaN
    var fontWeight: Int = -1
    var textAlign: String = ""
    var typeface: Typeface? = null

    init {
        if (inputStyle != null) {
            color = ColorUtil.parseColor(activity,inputStyle.color,-1)
            fontSize = getFontSize(inputStyle.fontSize, Float.NaN)
            fontWeight = getFontWeight(inputStyle.fontWeight)
            typeface = Typeface.create(fontFamilyName, fontWeight)
            textAlign = inputStyle.textAlign
        }else{
            typeface=editText.typeface
        }

    }

    private fun getFontSize(value: String,defaultFontSize:Float): Float {
        return if (TextUtils.isEmpty(value)) {
            defaultFontSize
        } else {
            val str = value.trim().lowercase()
            // Only values containing "px" are parsed. For example, " 16PX " becomes "16px" and
            // yields 16.0, while "1.5em" returns the NaN default. A non-numeric prefix such as
            // "abcpx" makes toFloat throw NumberFormatException.
            if (!str.contains("px")) defaultFontSize else {
                val index = str.indexOf("px")
                str.substring(0, index).trim().toFloat()
            }
        }
    }


    private fun getFontWeight(value: String): Int {
        return FontWeightConvert.getFontWeight(value,-1)
    }
}
