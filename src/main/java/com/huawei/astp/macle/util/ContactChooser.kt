/*
 * Runs a phone-contact pick for a JS caller. openContactPicker saves the callback and API context
 * in this singleton and launches an ACTION_PICK intent through the BaseActivity's chooseContact
 * launcher. When the picker returns, onActivityResult reads the chosen name and number, strips the
 * number to digits and answers the saved callback with JSON whose errMsg starts with
 * "chooseContact:". The callback is shared object state, so a second pick started before the first
 * returns replaces it, and only the latest caller gets a result.
 */
package com.huawei.astp.macle.util

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.ui.BaseActivity
import org.json.JSONObject
import java.util.regex.Matcher
import java.util.regex.Pattern

object ContactChooser {
    val TAG = "[ContactsUtil]"

    // set in openContactPicker
    lateinit var callback: MacleJsCallback
    lateinit var context: MacleNativeApiContext

    /**
     * The callback is stored before launching so the result can reach it. A non-BaseActivity
     * launches nothing and fails the callback.
     */
    fun openContactPicker(activity: Activity, callback: MacleJsCallback, context: MacleNativeApiContext) {
        this.callback = callback
        this.context = context
        val intent = Intent(Intent.ACTION_PICK)
        // Asking for the phone content type makes the returned URI point at a phone data row,
        // which is why parseContact can read the NUMBER column from it.
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        Log.d(TAG, "Open contact activity")
        if (activity is BaseActivity) {
            activity.chooseContact.launch(intent)
        } else {
            Log.e(TAG, "activity is not a BaseActivity")
            reportFailure("fail")
        }
    }

    fun onActivityResult(activity: Activity, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // Destructures the two-element array from parseContact; with null data both strings
            // are empty and success is still reported.
            val (name, tel) = parseContact(data, activity)
            reportSuccess(name, tel)
        } else {
            // RESULT_CANCELED appends the localized cancel text after "fail "; any other non-OK
            // code sends a bare "fail".
            reportFailure(
                if (resultCode == Activity.RESULT_CANCELED) {
                    "fail " + activity.getString(R.string.chooseContactCancel)
                } else {
                    "fail"
                }
            )
        }
    }

    @JvmStatic
    fun parseContact(data: Intent?, activity: Activity): Array<String> {
        // parse contact
        var displayName = ""
        var phoneNumber = ""
        if (data != null) {
            val contactUri = data.data
            val cr = activity.contentResolver
            // The !! operators make a missing data URI or a null cursor throw NullPointerException
            // here.
            val userCursor = cr!!.query(contactUri!!, null, null, null, null)
            // Only the first row is read; an empty cursor leaves both values as empty strings.
            if (userCursor!!.moveToFirst()) {
                val indexName = userCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                val name = userCursor.getString(indexName)
                val indexPhone = userCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val tel = userCursor.getString(indexPhone)
                // For example "+1 (555) 010-2345" becomes "15550102345".
                val processedTel = extractDigits(tel)
                displayName = name
                phoneNumber = processedTel
                Log.d(TAG, name)
                Log.d(TAG, processedTel)
            }
            userCursor.close()
        }
        return arrayOf(displayName, phoneNumber)
    }

    // Keeps only the digits of a phone number
    fun extractDigits(str: String): String {
        val sb = StringBuffer()
        // Without flags Java's \d matches only 0-9, so spaces, '+', letters and punctuation are
        // dropped, and input with no digits gives an empty string.
        val p = Pattern.compile("\\d")
        val m: Matcher = p.matcher(str)
        while (m.find()) {
            sb.append(m.group())
        }
        return sb.toString()
    }

    fun reportFailure(message: String) {
        val result = JSONObject().apply {
            put("errMsg", "chooseContact:" + message)
        }

        // Checks the lateinit field so that a report before any picker was opened is dropped
        // instead of throwing UninitializedPropertyAccessException.
        if (this::callback.isInitialized) {
            callback.fail(result)
        }
    }

    fun reportSuccess(displayName: String, phoneNumber: String) {
        val result = JSONObject().apply {
            put("displayName", displayName)
            put("phoneNumber", phoneNumber)
            // Uses the same "chooseContact:" prefix as the failure path, so callers can read
            // errMsg the same way for both outcomes.
            put("errMsg", "chooseContact:ok")
        }

        if (this::callback.isInitialized) {
            callback.success(result)
        }
    }
}
