/*
 * Maps a font-weight string to a bold flag: keywords and numbers 1..1000 become a weight, and the
 * result is 1 for 700 or more, else 0.
 */
package com.huawei.astp.macle.ui.input

import android.text.TextUtils
import java.util.Locale

object FontWeightConvert {
    private const val FONT_WEIGHT_BOLD_VALUE = 700
    private const val FONT_WEIGHT_NORMAL_VALUE = 400

    /**
     * Keys are lower case and use spaces, so "extra bold" matches but "extra-bold" does not.
     */
    private val FONT_WEIGHT_KEY: HashMap<String, Int> = HashMap()

    init {
        initKeywords()
    }

    private fun initKeywords() {
        FONT_WEIGHT_KEY["lighter"] = 100
        FONT_WEIGHT_KEY["thin"] = 100
        FONT_WEIGHT_KEY["extra light"] = 200
        FONT_WEIGHT_KEY["light"] = 300
        FONT_WEIGHT_KEY["normal"] = FONT_WEIGHT_NORMAL_VALUE
        FONT_WEIGHT_KEY["medium"] = 500
        FONT_WEIGHT_KEY["semi bold"] = 600
        FONT_WEIGHT_KEY["bold"] = FONT_WEIGHT_BOLD_VALUE
        FONT_WEIGHT_KEY["extra bold"] = 800
        FONT_WEIGHT_KEY["black"] = 900
        FONT_WEIGHT_KEY["bolder"] = 900
    }

    fun getFontWeight(value: String, defaultValue: Int): Int {
        // Empty input returns defaultValue; input of only spaces trims to empty, fails toInt and
        // returns 0.
        if (TextUtils.isEmpty(value)) {
            return defaultValue
        }
        val keyWord = value.trim().lowercase(Locale.ROOT)
        val fontWeightValue: Int
        val weight: Int? = FONT_WEIGHT_KEY[keyWord]
        if (weight == null) {
            if (!TextUtils.isDigitsOnly(keyWord)) {
                return 0
            }
            try {
                fontWeightValue = keyWord.toInt()
            } catch (e: NumberFormatException) {
                return 0
            }
            // For example, "600" or "semi bold" give 0; "700", "bold" or "900" give 1; "1200" or
            // "heavy" give 0.
            if (fontWeightValue < 1 || fontWeightValue > 1000) {
                return 0
            }
        } else {
            fontWeightValue = weight
        }
        return if (fontWeightValue < FONT_WEIGHT_BOLD_VALUE) {
            0
        } else {
            1
        }
    }
}
