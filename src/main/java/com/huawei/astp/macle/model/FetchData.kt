/*
 * Fetch request with a type defaulting to "pre" and a mutable parameter map.
 */
package com.huawei.astp.macle.model

data class FetchData @JvmOverloads constructor(
    val fetchType: String = "pre",
    val params: HashMap<Any, Any> = HashMap(),
)
