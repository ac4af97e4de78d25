/*
 * Places one native EditText over a web page at the coordinates and styles sent as JSON. It
 * reports the field's text and dismissal back to the engine as InputChange and InputHide events
 * aimed at the requesting webViewId. showInput parses and validates the parameters, then
 * initEditAttributes lays out, styles, fills and focuses the field, while subclasses set up the
 * keyboard and confirm key. As a TextWatcher the class sends a change event after each edit, and
 * canNotifyTextChange and isOnTextChangedActive mute these callbacks during its own setText calls.
 * curId, lastId, lastNotifyHideId and the two param snapshots track switches between inputs, so an
 * input replaced without a hide notice still gets one.
 */
package com.huawei.astp.macle.ui.input

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.huawei.astp.macle.engine.BasePage
import com.huawei.astp.macle.event.InputChangeEvent
import com.huawei.astp.macle.event.InputHideEvent
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.util.DisplayUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance reuses the same EditText for every input id, and componentParams holds the params
 * of the latest showInput call, except briefly inside processHideException.
 */
abstract class BaseInput(private val page: BasePage, private val editText: EditText) :
    TextWatcher {

    companion object {
        private const val TAG = "BaseInput"

        // input类型
        const val INPUT_TYPE_TEXT = "text"
        const val INPUT_TYPE_NUMBER = "number"
        const val INPUT_TYPE_DIGIT = "digit"

        // input键盘确认按钮类型
        const val CONFIRM_TYPE_SEND = "send"
        const val CONFIRM_TYPE_SEARCH = "search"
        const val CONFIRM_TYPE_NEXT = "next"
        const val CONFIRM_TYPE_GO = "go"
        const val CONFIRM_TYPE_DONE = "done"
        const val CONFIRM_TYPE_RETURN = "return"

        /**
         * Sentinel id meaning no input has been shown yet; initEditAttributes treats a curId equal
         * to it as the first show.
         */
        const val DEFAULT_ID = "defaultId"
    }

    // 当前激活的Activity
    val activity: Activity = page.context as Activity

    //当前input的状态:显示、触发了软键盘变化、被隐藏
    var status: InputStatus = InputStatus.INIT

    // input参数
    lateinit var componentParams: MaInputParam

    /**
     * Id shown before curId; it is set only when a new show replaces an existing one.
     */
    private var lastId: String = DEFAULT_ID

    /**
     * Id of the input currently or most recently shown; dataChanged drops updates for any other
     * id.
     */
    var curId: String = DEFAULT_ID

    /**
     * Last id for which a hide was sent with isConfirm false; processHideException compares it
     * with lastId.
     */
    private var lastNotifyHideId: String = DEFAULT_ID

    // Params of the input shown before the current one, and of the current one.
    private var lastParams: MaInputParam? = null
    private var shownParams: MaInputParam? = null

    /**
     * True while the empty field shows the placeholder, so the typeface follows hintStyle.
     */
    private var isHintVisible = false
    /**
     * While true, onTextChanged returns at once; showInput holds it true across
     * initEditAttributes.
     */
    private var isOnTextChangedActive = true
    /**
     * While false, afterTextChanged sends no InputChange; it is cleared around programmatic
     * setText calls.
     */
    private var canNotifyTextChange = false
    /**
     * Captures the EditText's own text colour and size, which are used when the input style leaves
     * them unset.
     */
    private val defaultStyle = MaInputDefaultStyle(editText)
    /**
     * Both styles start from a null style and are rebuilt for each show in setHintAndText.
     */
    private var hintStyle = MaTextStyle(null, activity, editText)
    private var textStyle = MaTextStyle(null, activity, editText)

    /**
     * Registers this object as the field's TextWatcher once, for the lifetime of the instance.
     */
    init {
        editText.addTextChangedListener(this)
        editText.background = null
    }

    // 检测是否有必要显示input：inputId或WebviewId为空时不显示input，位置不对时不显示input
    open fun checkParams(): Boolean {
        // A missing id or position, or a NaN in any of the four coordinates, rejects the show, and
        // showInput then stops without touching the field.
        if (componentParams.inputId == null || componentParams.webViewId == null) {
            Log.e(TAG, "show input, input parameters inputId or webViewId is Empty")
            return false
        }
        val position = componentParams.position
        if (position == null) {
            Log.e(TAG, "show input, input parameters[position] is Empty")
            return false
        }
        position.apply {
            if (java.lang.Double.isNaN(height) || java.lang.Double.isNaN(left)
                || java.lang.Double.isNaN(width) || java.lang.Double.isNaN(top)
            ) {
                Log.e(TAG, "show input, input parameters[position] is Empty")
                return false
            }
        }
        return true
    }

    // 检测显示的input是否为同一个inputId，并检测是不是处于CHANGE状态，是，则不重复显示
    private fun show(inputId: String): Boolean {
        // Returns false only for a repeat of the current id while it is in CHANGE; a new id, or
        // the same id after INIT or HIDE, is shown again.
        if (curId == inputId && status == InputStatus.CHANGE) {
            // input框必然由InputChange状态向Hide状态转变。若为InputChange状态，则是页面刷新导致的重复显示input，不予处理。
            Log.d(
                TAG,
                "Duplicate input due to page update, request id = [$inputId],last Id = [$curId], current status = [$status]"
            )
            return false
        }
        return true
    }

    private fun initEditAttributes(inputId: String) {
        // Muted first so the setText calls below, including the reset to empty, send no
        // InputChange.
        canNotifyTextChange = false
        // Keeps the previous params so processHideException can address the old input's webViewId.
        lastParams = shownParams
        shownParams = componentParams
        // On the first show the id is simply adopted; on later shows curId moves into lastId
        // before checking whether the old input still owes a hide event.
        if (curId == DEFAULT_ID) {
            curId = inputId
        } else {
            lastId = curId
            curId = inputId
            processHideException()
        }
        // Layout, input type, text, hint and confirm key are all set before the field is made
        // visible and focusable.
        makePosition(componentParams.position)
        setInputType()
        // Clears the previous input's text; setHintAndText then refills it with the new value, if
        // any.
        editText.setText("")
        setHintAndText()
        setConfirmType()
        editText.visibility = View.VISIBLE
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        setFocusChangeListener()
        setCursorSelection()
        // Re-enabled only after setup, so the first event comes from a user edit; status restarts
        // at INIT, which lets show() accept the same id again.
        canNotifyTextChange = true
        status = InputStatus.INIT
        // 延迟请求焦点，以拉起键盘
        Handler(Looper.getMainLooper()).postDelayed({
            editText.requestFocus()
        }, 100)
    }

    /**
     * Throws JSONException when params is not a JSON object. componentParams is replaced before
     * validation, so even a rejected request overwrites it.
     */
    @Throws(JSONException::class)
    open fun showInput(params: String) {
        componentParams = MaInputParam(JSONObject(params))
        Log.d(TAG, "show input, params [$componentParams]")
        if (!checkParams()) {
            return
        }
        // checkParams has already rejected a null inputId.
        val inputId = componentParams.inputId!!
        if (!show(inputId)) {
            return
        }
        // Suppresses onTextChanged while the field is rebuilt; setHintAndText picks the typeface
        // itself.
        isOnTextChangedActive = true
        initEditAttributes(inputId)
        isOnTextChangedActive = false
    }

    private fun processHideException() {
        // Runs when the replaced id differs from the new one and never got a non-confirm hide. For
        // example, with lastId a, curId b and lastNotifyHideId still defaultId, a hide for a is
        // sent.
        if (lastNotifyHideId != lastId && lastId != curId) {
            Log.i(TAG, "input not notify hide: lastId : $lastId, lastNotifyId:$lastNotifyHideId")
            // Swaps in the old params so the hide targets the old webViewId, then restores the new
            // ones; the field still holds the old text because this runs before setText("").
            val current = componentParams
            lastParams?.let { componentParams = it }
            notifyViewInputHide(false, lastId)
            componentParams = current
        }
    }

    private fun setFocusChangeListener() {
        editText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    Log.d(
                        TAG,
                        "has focus, inputId[$curId],text[${editText.text}], hint[${editText.hint}]"
                    )
                    // On SDK 21 and below the page's own focusability is turned off while the
                    // field has focus and back on when it loses it.
                    if (Build.VERSION.SDK_INT <= 21) {
                        // 旧版本系统上调整页面的焦点标志位
                        page.setFocusableState(false)
                    }
                    // 延迟弹出软键盘
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Reached 50 ms after focus arrives, and that focus is itself requested
                        // 100 ms after initEditAttributes.
                        val inputMethodManager =
                            editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as
                                    InputMethodManager
                        inputMethodManager.showSoftInput(editText, 0)
                    }, 50)
                } else {
                    if (Build.VERSION.SDK_INT <= 21) {
                        // 旧版本系统上恢复页面的焦点标志位
                        page.setFocusableState(true)
                    }
                    Log.d(
                        TAG,
                        "lost focus, inputId[$curId],text[${editText.text}], hint[${editText.hint}]"
                    )
                    // Losing focus hides the field and reports a non-confirm hide for curId, which
                    // also records curId in lastNotifyHideId.
                    editText.visibility = View.GONE
                    notifyViewInputHide(false, curId)
                    Log.d(TAG, "input lostfocus 发送 Hide")
                }
            }
        }
    }

    private fun setCursorSelection() {
        // Without focus, cursor -1 lets setCursor put the caret at the end; with focus, a valid
        // selection wins over the cursor value.
        var cursor = -1
        if (componentParams.focus) {
            if (setSelection()) {
                return
            }
            cursor = componentParams.cursor
        }
        setCursor(cursor, true)
    }

    // 光标位置无效时置于文本末尾
    private fun setCursor(cursor: Int, init: Boolean) {
        val len = editText.length()
        // Uses cursor only when 0 <= cursor <= len and otherwise puts the caret at the end. With
        // len 5, cursor 3 gives 3, while cursor 7 or -1 gives 5.
        val realCursor = when {
            (!init || cursor >= 0 || len <= 0) && cursor >= 0 && cursor <= len -> cursor
            else -> len
        }
        editText.setSelection(realCursor)
    }

    private fun setSelection(): Boolean {
        var realStart = componentParams.selectionStart
        var realEnd = componentParams.selectionEnd
        val len = editText.length()
        // A negative start means no selection was requested. Start is clamped to len and a bad end
        // becomes len: with len 4, (2, -1) selects 2..4, while (6, 3) becomes (4, 3) and is
        // refused.
        if (realStart < 0) {
            return false
        } else if (realStart > len) {
            realStart = len
        }
        if (realEnd < 0 || realEnd > len) {
            realEnd = len
        }
        if (realStart > realEnd) {
            return false
        }
        editText.setSelection(realStart, realEnd)
        return true
    }

    fun makePosition(position: MaPosition?) {
        position ?: return
        // Height gets 0.5 added before conversion, and the converted value is stored back on
        // position.layoutHeight.
        val height = DisplayUtil.dpToPx(activity, position.height + 0.5)
        val width = DisplayUtil.dpToPx(activity, position.width)
        Log.e(TAG, "lineHeight=${editText.lineHeight}, $height")
        position.layoutHeight = height
        val layoutParams = editText.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.width = width
        layoutParams.height = height
        // With adjustPosition the coordinates go into layout margins and any vertical translation
        // is reset; otherwise x and y are set directly on the view.
        if (componentParams.adjustPosition) {
            layoutParams.leftMargin = DisplayUtil.dpToPx(activity, position.left)
            layoutParams.topMargin = DisplayUtil.dpToPx(activity, position.top)
            editText.translationY = 0f
        } else {
            editText.x = DisplayUtil.dpToPxFloat(activity, position.left)
            editText.y = DisplayUtil.dpToPxFloat(activity, position.top)
        }
        editText.layoutParams = layoutParams
    }

    private fun setHint() {
        val placeholder = componentParams.placeholder
        editText.hint = placeholder
        if (TextUtils.isEmpty(placeholder)) {
            return
        }
        // Spans are skipped when hint and text share colour and size and a value is present, which
        // leaves the plain placeholder.
        if (hintStyle.color == textStyle.color &&
            hintStyle.fontSize == textStyle.fontSize &&
            !TextUtils.isEmpty(componentParams.value)
        ) {
            return
        }
        val hint = SpannableString(placeholder)
        // Colour -1 and a NaN font size mean unset; the size span is in dip because its second
        // argument is true.
        if (hintStyle.color != -1) {
            hint.setSpan(
                ForegroundColorSpan(hintStyle.color),
                0, hint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        if (!hintStyle.fontSize.isNaN()) {
            hint.setSpan(
                AbsoluteSizeSpan(hintStyle.fontSize.toInt(), true), 0, hint.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        editText.hint = SpannedString(hint)
    }

    private fun setHintAndText() {
        // Styles are rebuilt from each show's params, so nothing carries over from the previous
        // input.
        hintStyle = MaTextStyle(componentParams.placeholderStyle, activity, editText)
        textStyle = MaTextStyle(componentParams.inputStyle, activity, editText)
        setTextAlignment()
        setHint()
        setTextAttrs()
        // Typeface follows whichever is shown: the text if it is non-empty, else the hint. With
        // neither, the typeface is left as it was.
        if (!TextUtils.isEmpty(editText.text)) {
            isHintVisible = false
            editText.typeface = textStyle.typeface
            Log.d(TAG, "input type space, use textSytle")
        } else if (!TextUtils.isEmpty(editText.hint)) {
            isHintVisible = true
            editText.typeface = hintStyle.typeface
            Log.d(TAG, "input type space, use hint")
        }
    }

    private fun setTextAlignment() {
        // Alignment comes from the text style when there is a value, from the hint style when only
        // a placeholder exists, and inherits otherwise; left and right map to start and end.
        val align = if (!TextUtils.isEmpty(componentParams.value)) {
            textStyle.textAlign
        } else if (!TextUtils.isEmpty(componentParams.placeholder)) {
            hintStyle.textAlign
        } else {
            ""
        }
        editText.textAlignment = when (align) {
            "center" -> View.TEXT_ALIGNMENT_CENTER
            "left" -> View.TEXT_ALIGNMENT_TEXT_START
            "right" -> View.TEXT_ALIGNMENT_TEXT_END
            else -> View.TEXT_ALIGNMENT_INHERIT
        }
    }

    private fun setTextAttrs() {
        val maxLength = componentParams.maxLength

        // -1 means no limit, and the empty filter array also drops a limit set by an earlier
        // input.
        if (maxLength != -1) {
            editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        } else {
            editText.filters = arrayOf()
        }
        val value = componentParams.value
        // An empty value leaves the field as cleared in initEditAttributes.
        if (!TextUtils.isEmpty(value)) {
            editText.setText(value)
        }
        // An unset colour or size falls back to defaultStyle; the default size is applied in
        // pixels, a given size in sp.
        if (textStyle.color == -1) {
            editText.setTextColor(defaultStyle.textColors)
        } else {
            editText.setTextColor(textStyle.color)
        }
        if (textStyle.fontSize.isNaN()) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultStyle.textSize)
        } else {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.fontSize.toFloat())
        }

    }

    fun notifyViewInputHide(isConfirm: Boolean, inputId: String) {
        // Status becomes HIDE even when no app is registered for this activity and nothing is
        // dispatched.
        status = InputStatus.HIDE
        // A confirm hide is not recorded, so processHideException still treats that id as not yet
        // hidden.
        if (!isConfirm) {
            lastNotifyHideId = inputId
        }
        val pageClassName = activity.javaClass.name
        // The app is looked up by the activity's class name, and the event goes only to
        // componentParams.webViewId.
        val app = ActivityAppRegistry.getApp(pageClassName)
        val inputData = JSONObject()
        inputData.put("value", editText.text)
        inputData.put("inputId", inputId)
        inputData.put("isConfirm", isConfirm)
        val targetPageList = JSONArray().put(componentParams.webViewId)
        Log.d(TAG, "input ON_INPUT_HIDE [inputId = $inputId]")
        app?.dispatchToEngine(activity, InputHideEvent(inputData.toString(), targetPageList))
    }

    // input键盘变化数据处理
    private fun notifyViewInputChanged() {
        // CHANGE makes show() ignore a repeat showInput for curId until a hide or a new show.
        status = InputStatus.CHANGE
        val pageClassName = activity.javaClass.name
        val app = ActivityAppRegistry.getApp(pageClassName)
        val inputChangedData = JSONObject()
        inputChangedData.put("value", editText.text)
        inputChangedData.put("inputId", curId)
        // Unlike the hide event, the JSONObject itself is passed, with hasReturn always false
        // here.
        inputChangedData.put("hasReturn", false)
        val targetPageList = JSONArray().put(componentParams.webViewId)
        Log.d(TAG, "input notify InputChange[$targetPageList]")
        app?.dispatchToEngine(activity, InputChangeEvent(inputChangedData, targetPageList))
    }

    //键盘确认按钮类型
    abstract fun setConfirmType()

    //键盘类型
    abstract fun setInputType()

    // 键盘内容变化回调
    override fun beforeTextChanged(str: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        if (isOnTextChangedActive) {
            return
        }
        text ?: return
        // Typeface switching only matters when the hint has a weight set that differs from the
        // text's. Emptying the field switches to the hint typeface, and the first character after
        // that switches back.
        if (hintStyle.fontWeight == -1 || hintStyle.fontWeight == textStyle.fontWeight) {
            return
        }
        if (text.isEmpty()) {
            isHintVisible = true
            editText.typeface = hintStyle.typeface
        } else if (isHintVisible) {
            isHintVisible = false
            editText.typeface = textStyle.typeface
        }
    }

    override fun afterTextChanged(v: Editable?) {
        // Fires after every text change, including deletions, unless muted during setup or
        // dataChanged.
        if (!canNotifyTextChange) {
            return
        }
        notifyViewInputChanged()
    }

    // 键盘数据变化回调
    fun dataChanged(params: String) {
        val dataChangeParam = MaInputDataChange(JSONObject(params))
        Log.d(TAG, "dataChangParam[$dataChangeParam]")
        // Updates for any id or webview other than the current ones are dropped.
        if (dataChangeParam.inputId == null || dataChangeParam.inputId != curId) {
            Log.e(TAG, "input data change notify inputId not current inputId")
            return
        }
        if (dataChangeParam.webViewId == null || dataChangeParam.webViewId != componentParams.webViewId) {
            Log.e(TAG, "input data change notify webView not current webview")
            return
        }
        // Muted so the engine's own value is not echoed back as an InputChange. The cursor falls
        // back to the end when out of range, and a null value changes nothing.
        canNotifyTextChange = false
        dataChangeParam.value?.run {
            editText.setText(this)
            setCursor(dataChangeParam.cursor, false)
            Log.d(TAG, "input data changed,value[$this],cursor[${editText.selectionStart}]")
        }
        canNotifyTextChange = true
    }
}
