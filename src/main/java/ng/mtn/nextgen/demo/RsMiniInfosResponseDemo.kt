/*
 * Holds one paged JSON response, with Gson filling it from the "pagination" and "entries" keys.
 */
package ng.mtn.nextgen.demo

import com.google.gson.annotations.SerializedName
import com.huawei.astp.macle.model.Pagination
import com.huawei.astp.macle.model.RsMiniInfo

/**
 * Entries is nullable, so callers must handle a null list as well as an empty one.
 */
data class RsMiniInfosResponseDemo(
    @SerializedName("pagination")
    val pagination: Pagination,
    @SerializedName("entries")
    val entries: List<RsMiniInfo>?)
