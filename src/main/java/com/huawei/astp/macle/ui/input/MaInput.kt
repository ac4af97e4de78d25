/*
 * Configures the EditText behind an input component from componentParams. It maps the confirm type
 * to an IME action, and the type and password settings to an Android input type. Both overrides
 * write to the EditText only when the computed value differs from the current one. The
 * editor-action listener calls notifyViewInputHide on every IME action. Unless confirmHold is set,
 * it also dismisses the soft keyboard and removes the view from layout.
 */
package com.huawei.astp.macle.ui.input

import android.content.Context
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.huawei.astp.macle.engine.BasePage

class MaInput(private val page: BasePage, private val editText: EditText) : BaseInput(page, editText) {

    companion object {
        private const val TAG="MaInput"
    }

    override fun setConfirmType() {
        var confirmType = EditorInfo.IME_ACTION_DONE// default done
        // Only non-password "text" fields honour confirmType. Password, "number" and "digit"
        // fields keep IME_ACTION_DONE, and an unrecognised value such as "enter" also leaves DONE.
        if (componentParams.type == "text" && !componentParams.isPasswordType) {
            when (componentParams.confirmType) {
                "send" -> confirmType = EditorInfo.IME_ACTION_SEND
                "search" -> confirmType = EditorInfo.IME_ACTION_SEARCH
                "next" -> confirmType = EditorInfo.IME_ACTION_NEXT
                "go" -> confirmType = EditorInfo.IME_ACTION_GO
                "done" -> confirmType = EditorInfo.IME_ACTION_DONE
                else -> {}
            }
        }
        if (editText.imeOptions != confirmType) {
            editText.imeOptions = confirmType
        }
        // The lambda returns true for every action, which marks it as consumed, so the IME's
        // default handling (for example moving focus on NEXT) does not run. The hide notification
        // is sent even when confirmHold keeps the keyboard open.
        editText.setOnEditorActionListener { v, actionId, event ->
            notifyViewInputHide(true,curId)
            Log.d(TAG, "input setOnEditorActionListener send Hide")
            if (!componentParams.confirmHold) {//hide keyboard
                val inputMethodManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
                // GONE takes the view out of layout as well as hiding it, so it occupies no space
                // until made visible again.
                editText.visibility = View.GONE
            }
            true
        }
    }


    override fun setInputType() {
        var type =  if (!componentParams.isPasswordType) {
            when (componentParams.type) {
                "number" -> InputType.TYPE_CLASS_NUMBER
                "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                "text" -> InputType.TYPE_CLASS_TEXT
                else -> InputType.TYPE_CLASS_TEXT
            }
        } else {
            // Password variants keep the class of the plain case: number types add
            // TYPE_NUMBER_VARIATION_PASSWORD, while "text" and unknown types use
            // TYPE_TEXT_VARIATION_PASSWORD.
            when (componentParams.type) {
                "number" -> InputType.TYPE_CLASS_NUMBER or
                                InputType.TYPE_NUMBER_VARIATION_PASSWORD

                "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                                InputType.TYPE_NUMBER_VARIATION_PASSWORD

                "text" -> InputType.TYPE_TEXT_VARIATION_PASSWORD or
                                InputType.TYPE_CLASS_TEXT

                else -> InputType.TYPE_TEXT_VARIATION_PASSWORD or
                                InputType.TYPE_CLASS_TEXT
            }
        }
        // Applied to every branch. For example, a non-password "digit" field ends as
        // TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL | TYPE_TEXT_FLAG_NO_SUGGESTIONS.
        type = type or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        if (editText.inputType != type) {
            editText.inputType = type
        }
    }
}
