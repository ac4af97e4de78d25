/*
 * A JSON-mapped plan record, in which Gson fills the private fields from the keys named in
 * @SerializedName. The nested "amount" object maps to PlanAmount. Only its unit and value are
 * reachable, through the two getters.
 */
package com.evdelia.udxp.datatracker.apis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataPlan {

    @SerializedName("id")
    @Expose
    private int planId;

    @SerializedName("name")
    @Expose
    private String planName;

    @SerializedName("expiryDate")
    @Expose
    private String expiryDate;

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("amount")
    @Expose
    private PlanAmount amount;

    /**
     * If the JSON had no "amount" object, amount is null and this throws a NullPointerException.
     */
    public String getAmountUnit() {
        return amount.unit;
    }

    public String getAmountValue() {
        return amount.value;
    }

    class PlanAmount {
        @SerializedName("type")
        @Expose
        String type;

        @SerializedName("value")
        @Expose
        String value;

        @SerializedName("unit")
        @Expose
        String unit;
    }
}
