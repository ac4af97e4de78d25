/*
 * Holds an input's width, height, top and left from JSON as doubles. Any missing key becomes NaN,
 * so callers such as MaTextArea detect absence with isNaN.
 */
package com.huawei.astp.macle.ui.input

import org.json.JSONObject

class MaPosition(params: JSONObject) {
    val width: Double = params.optDouble("width", Double.NaN)
    val height: Double = params.optDouble("height", Double.NaN)
    val top: Double = params.optDouble("top", Double.NaN)
    val left: Double = params.optDouble("left", Double.NaN)
    /**
     * Not read from JSON and not included in toString; it starts at 0 until something assigns it.
     */
    var layoutHeight: Int = 0

    override fun toString(): String {
        return "MaPosition(" +
                "width=$width" +
                ", height=$height" +
                ", top=$top" +
                ", left=$left" +
                ")" }
}
