/*
 * Builds the full configuration of an input component from a JSON object and fills a default for
 * each absent optional key. The defaults are type "text", maxLength 140, confirmType "done",
 * adjustPosition true, -1 for cursor and both selection bounds, and false for the other flags. The
 * nested position, inputStyle and placeholderStyle objects become MaPosition and MaInputStyle
 * instances, and each stays null when its key is missing. Only inputId, placeholder and the nested
 * objects use get* accessors that can throw JSONException; everything else uses opt* accessors
 * with fallbacks.
 */
package com.huawei.astp.macle.ui.input

import android.util.Log
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

class MaInputParam @Throws(JSONException::class) constructor(params: JSONObject) {
    private val TAG = "MaInputParam"

    var inputId: String? = null
    var value: String
    var type: String
    var isPasswordType: Boolean
    /**
     * The Gson name only affects Gson serialization; the constructor reads the "maxlength" key
     * directly.
     */
    @SerializedName("maxlength")
    var maxLength: Int
    var placeholder: String? = null
    var position: MaPosition? = null
    var cursorSpacing: Int
    var confirmType: String
    var confirmHold: Boolean
    var focus: Boolean
    var cursor :Int
    var adjustPosition: Boolean
    var selectionStart: Int
    var selectionEnd: Int
    var holdKeyboard: Boolean
    var inputStyle: MaInputStyle? = null
    var placeholderStyle: MaInputStyle? = null
    @SerializedName("webviewId")
    var webViewId: String?

    init {
        if (params.has("inputId")) {
            inputId = params.getString("inputId")
        } else {
            Log.e(TAG, "inputId is null")
        }
        value = params.optString("value", "")
        type = params.optString("type", "text")
        isPasswordType = params.optBoolean("password", false)
        maxLength = params.optInt("maxlength", 140)
        if (params.has("placeholder")) {
            placeholder = params.getString("placeholder")
        }
        if (params.has("position")) {
            // getJSONObject throws if "position" holds a non-object value. When the key is
            // missing, position stays null and the absence is only logged.
            position = MaPosition(params.getJSONObject("position"))
        } else {
            Log.e(TAG, "position is null")
        }
        cursorSpacing = params.optInt("cursorSpacing", 0)
        confirmType = params.optString("confirmType", "done")
        confirmHold = params.optBoolean("confirmHold", false)
        focus = params.optBoolean("focus", false)
        cursor = params.optInt("cursor", -1)
        adjustPosition = params.optBoolean("adjustPosition", true)
        selectionStart = params.optInt("selectionStart", -1)
        selectionEnd = params.optInt("selectionEnd", -1)
        holdKeyboard = params.optBoolean("holdKeyboard", false)
        if (params.has("inputStyle")) {
            inputStyle = MaInputStyle(params.getJSONObject("inputStyle"))
        }
        if (params.has("placeholderStyle")) {
            placeholderStyle = MaInputStyle(params.getJSONObject("placeholderStyle"))
        }
        // Only the lowercase "webviewId" key is read here, unlike MaInputDataChange. A missing key
        // gives an empty string, so the constructor never leaves this field null.
        webViewId = params.optString("webviewId", "")
    }

    override fun toString(): String {
        return "$TAG(" +
                "inputId=$inputId" +
                ", value=$value" +
                ", type=$type" +
                ", password=$isPasswordType" +
                ", maxLength=$maxLength" +
                ", placeholder=$placeholder" +
                ", position=$position" +
                ", cursorSpacing=$cursorSpacing" +
                ", confirmType=$confirmType" +
                ", confirmHold=$confirmHold" +
                ", focus=$focus" +
                ", cursor=$cursor" +
                ", adjustPosition=$adjustPosition" +
                ", selectionStart=$selectionStart" +
                ", selectionEnd=$selectionEnd" +
                ", holdKeyboard=$holdKeyboard" +
                ", inputStyle=$inputStyle" +
                ", placeholderStyle=$placeholderStyle" +
                ", webViewId=$webViewId" +
                ")" }
}
