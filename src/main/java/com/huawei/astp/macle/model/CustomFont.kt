/*
 * Holds one custom font declaration and renders it as a semicolon-separated CSS font rule, where
 * the weight, style and variant descriptors appear only when they are non-empty.
 */
package com.huawei.astp.macle.model

import android.text.TextUtils

// 自定义字体
data class CustomFont(
    val familyName: String,
    val source: String,
    val weight: String?,
    val style: String?,
    val variant: String?
) {
    /**
     * Set once from source at construction, so for any instance fontPath equals source.
     */
    val fontPath: String = source

    override fun toString(): String {
        val stringBuilder = StringBuilder()
        // The url is wrapped in backslash-escaped single quotes; for example, family A with source
        // f.ttf yields font-family:A; src:url(\'f.ttf\').
        stringBuilder.append("font-family:").append(familyName).append("; src:url(\\'").append(source).append("\\')")
        // TextUtils.isEmpty treats null and "" alike, so either one skips this descriptor.
        if (!TextUtils.isEmpty(weight)) {
            stringBuilder.append(";font-weight:").append(weight)
        }

        if (!TextUtils.isEmpty(style)) {
            stringBuilder.append(";font-style:").append(style)
        }

        if (!TextUtils.isEmpty(variant)) {
            stringBuilder.append(";font-variant:").append(variant)
        }
        return stringBuilder.toString()
    }
}
