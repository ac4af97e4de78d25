/*
 * Lifecycle states of a BaseInput, each carrying an integer code.
 */
package com.huawei.astp.macle.ui.input

import androidx.annotation.Keep

@Keep
enum class InputStatus(val value : Int) {
    INIT(0),
    CHANGE(1),
    HIDE(2),
    LINE_CHANGE(3)
}
