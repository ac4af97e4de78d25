package ng.mtn.nextgen.demo

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields by reflection, so a missing key can leave even the non-null pagination null.
 */
data class RsMiniInfosResponseDemo(
    @SerializedName("pagination")
    val pagination: Pagination,
    @SerializedName("entries")
    val entries: List<RsMiniInfoDemo>?)
