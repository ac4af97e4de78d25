/*
 * Multi-line variant of BaseInput. It fixes the IME action to NEXT, adds the no-suggestions flag
 * to whatever input type is already set, and tracks the EditText's line count. When
 * afterTextChanged sees the count change, it sets status to InputStatus.LINE_CHANGE.
 * handleLineChanged then takes a JSON message, validates it against this component, and passes its
 * position to makePosition.
 */
package com.huawei.astp.macle.ui.input

import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.huawei.astp.macle.engine.BasePage
import org.json.JSONException
import org.json.JSONObject

class MaTextArea(private val page: BasePage, private val editText: EditText) :
    BaseInput(page, editText) {

    companion object {
        private const val TAG = "MaTextArea"
    }

    /**
     * Seeded from the view at construction and compared after every text change, so only real
     * line-count changes set LINE_CHANGE.
     */
    private var lineCount = editText.lineCount

    override fun setConfirmType() {
        if (EditorInfo.IME_ACTION_NEXT != editText.imeOptions) {
            editText.imeOptions = EditorInfo.IME_ACTION_NEXT
        }
    }



    override fun setInputType() {
        // OR-ing keeps any flags already present, and repeated calls leave the value unchanged
        // after the first.
        editText.inputType =
            editText.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }


    /**
     * Accepts a message only when componentType is "textarea", inputId equals curId, and position
     * supplies all four of width, height, top and left. Otherwise it logs the reason and returns
     * false. For example, a position without "top" parses to NaN and is rejected. A missing
     * componentType or inputId reads as an empty string rather than null.
     */
    private fun checkLineChangeParams(paramObj: JSONObject): Boolean {
        val componentType: String? = paramObj.optString("componentType")
        val inputId: String? = paramObj.optString("inputId")
        val positionObj = paramObj.optJSONObject("position")
        val info: String;
        if (!TextUtils.equals(componentType, "textarea")) {
            info = "type not correct, do nothing";
        } else if (inputId != curId) {
            info = "id not match, do nothing";
        } else if (positionObj == null) {
            info = "position not match, do nothing";
        } else {
            val position = MaPosition(positionObj);
            if (position.height.isNaN() || position.left.isNaN()
                || position.width.isNaN() || position.top.isNaN()
            ) {
                info = "show textarea, parameters[position] is Empty";
            } else {
                return true;
            }
        }
        Log.e(TAG, info)
        return false;
    }

    override fun afterTextChanged(editable: Editable?) {
        super.afterTextChanged(editable)
        // Runs after the superclass handling, so status is set to LINE_CHANGE only after BaseInput
        // has processed the edit.
        if (lineCount != editText.lineCount) {
            lineCount = editText.lineCount
            status = InputStatus.LINE_CHANGE
        }
    }

    fun handleLineChanged(params: String) {
        try {
            val messageObj = JSONObject(params);
            val positionObj = messageObj.optJSONObject("position")
            if (!checkLineChangeParams(messageObj)) return


            // checkLineChangeParams has already rejected a null position, so the non-null
            // assertion holds here.
            val position = MaPosition(positionObj!!);
            makePosition(position);
        } catch (e: JSONException) {
            Log.e(TAG, "parse line change param failed.");
        }
    }
}
