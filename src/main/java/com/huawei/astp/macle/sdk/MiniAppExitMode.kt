/*
 * Two exit modes; settings parcels store the constant name, so renaming one breaks unparceling.
 */
package com.huawei.astp.macle.sdk

enum class MiniAppExitMode {
    Exit,
    Hide
}
