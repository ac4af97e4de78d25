/*
 * Holds the raw style strings of an input (color, fontSize, fontWeight, textAlign) as read from
 * JSON, without any parsing. Each missing key becomes an empty string, which MaTextStyle's
 * font-size parsing treats as unset.
 */
package com.huawei.astp.macle.ui.input

import org.json.JSONObject

class MaInputStyle(params: JSONObject) {
    val color: String = params.optString("color", "")
    val fontSize: String = params.optString("fontSize", "")
    val fontWeight: String = params.optString("fontWeight", "")
    val textAlign: String = params.optString("textAlign", "")

    override fun toString(): String {
        return "MaInputStyle(" +
                "color=$color" +
                ", fontSize=$fontSize" +
                ", fontWeight=$fontWeight" +
                ", textAlign=$textAlign" +
                ")" }
}
