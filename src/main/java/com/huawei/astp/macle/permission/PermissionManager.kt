/*
 * Keeps the allow or deny state of each permission scope for one mini app and asks the user when
 * no choice is stored. A map from scope id to scope object holds each AuthResult. Construction
 * fills it with built-in scopes, then scopes supplied by the host SDK, then choices read back from
 * app-auth.json in the app's storage path. Queries answer at once when a scope is ALLOW or DENY
 * and otherwise open a bottom dialog. The dialog's button handlers write the choice into the map,
 * rewrite the file from the whole map and then call the callback, so results arrive when a button
 * is clicked.
 */
package com.huawei.astp.macle.permission

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.ScopeAuthData
import com.huawei.astp.macle.model.ScopeAuthItem
import com.huawei.astp.macle.model.ScopeAuthViewItem
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.AuthResult
import com.huawei.astp.macle.sdk.MacleAutoLoginScopes
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MaclePermissionExt
import com.huawei.astp.macle.sdk.MaclePermissionScope
import com.huawei.astp.macle.sdk.MaclePermissionScopeType
import com.huawei.astp.macle.sdkimpl.PermissionScopeImpl
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.store.MacleAppImpl
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Each instance serves one appId. The constructor reads the file from disk and resolves strings
 * through activity, so that activity must already be usable when the object is built.
 */
class PermissionManager(private val appId: String, private val activity: Activity) :
    MaclePermissionExt {

    /**
     * Scope id to scope. Each entry's authResult is what queries read and what saveAuthData writes
     * out. Changing a result casts the entry to PermissionScopeImpl, so entries that get new
     * results must be of that type.
     */
    private val scopes: MutableMap<String, MaclePermissionScope> = mutableMapOf()
    /**
     * loadAuthFile stores the file's data under its userId, while saveAuthData clears this map and
     * stores only under "default". getScopeAuthItems therefore sees loaded data before the first
     * save only when the file's userId is "default".
     */
    private val authData: MutableMap<String, ScopeAuthData> = mutableMapOf()

    companion object {
        private const val TAG = "MaPermissionManager"
        // Key used in the JSON that single-scope queries return; batch requests use "scopeIds" or
        // "scopeId" instead.
        private const val AUTH_RESULT_KEY = "authResult"

        // Ids of the built-in scopes that initScopes registers as PRESET.
        const val SCOPE_PHOTOS_ALBUMS = "scope.photosAlbums"
        const val SCOPE_CAMERA = "scope.camera"
        const val SCOPE_CONTACTS = "scope.contacts"
        const val SCOPE_LOCATION = "scope.location"
        const val SCOPE_NAVIGATE_TO_MINI_APP = "scope.navigate.to.mini.app"
        const val SCOPE_RECORD = "scope.record"
        const val SCOPE_GOTO_BROWSER = "scope.goto.browser"
        const val SCOPE_WRITE_STORAGE = "scope.write.storage"

        // Values placed under AUTH_RESULT_KEY: ALLOW_VALUE goes to onSuccess and DENY_VALUE to
        // onFail.
        private const val ALLOW_VALUE = "allow"
        private const val DENY_VALUE = "deny"

    }

    init {
        initScopes()
    }

    /**
     * initScopes calls this twice, built-in scopes first and host scopes second. A host scope of
     * type PRESET therefore replaces a built-in scope with the same id, and a host scope of any
     * other type with that id is dropped.
     */
    override fun registerPermissionScope(scopeList: List<MaclePermissionScope>) {
        for (scope in scopeList) {
            val scopeId = scope.id
            // A preset scope always overwrites an existing entry. A non-preset scope whose id is
            // already registered is skipped, and entries after it in the same list are still
            // registered.
            if ((scope.type != MaclePermissionScopeType.PRESET) && scopes.containsKey(scopeId)) {
                Log.e(TAG, "$scopeId has already exist, not register")
                continue
            }
            scopes[scopeId] = scope
        }
    }

    /**
     * Passes the data unchanged to the current SDK instance's event handler.
     */
    override fun reportPermissionAuthEvent(authEventData: JSONObject) {
        val sdk = SdkInstanceHolder.getCurrentInstance()
        sdk.getEventHandler().reportPermissionAuthEvent(authEventData)
    }

    /**
     * The order matters. Results read from the file are applied last, so each restored result
     * lands on whichever scope object won registration. With no file, every scope keeps the result
     * its builder gave it.
     */
    private fun initScopes() {
        val default = listOf(
            createLocationScope(),
            createCameraScope(),
            createAlbumScope(),
            createContactsScope(),
            createRecordScope(),
            createJumpToMiniAppScope(),
            createWriteStorageScope(),
            createGotoBrowserScope())
        // 注册默认的
        registerPermissionScope(default)
        // 注册客户自己定义的
        registerPermissionScope(SdkInstanceHolder.getCurrentInstance().permissionScopes)
        // 初始化上次点击情况
        val authFile = AppDiskStore.getAppPath(appId).append("file")
            .append("app-auth.json").toFile()
        if (!authFile.exists()) {
            return
        }
        try {
            loadAuthFile(authFile)
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "parse app-auth.json failed.")
        }

    }

    /**
     * Each create*Scope method builds a PRESET scope with an empty permission list and a localized
     * name and description. The methods differ only in the id and the string resources they use.
     */
    private fun createRecordScope(): MaclePermissionScope {
        return MaclePermissionScope.Builder()
            .withId(SCOPE_RECORD)
            .withName(activity.getString(R.string.permissionDialogTitleRecord))
            .withDescription(activity.getString(R.string.permissionDialogDescRecord))
            .withType(MaclePermissionScopeType.PRESET)
            .withPermissionList(listOf())
            .build()
    }

    private fun createCameraScope(): MaclePermissionScope {
        return MaclePermissionScope.Builder()
            .withId(SCOPE_CAMERA)
            .withName(activity.getString(R.string.permissionDialogTitleCamera))
            .withDescription(activity.getString(R.string.permissionDialogDescCamera))
            .withType(MaclePermissionScopeType.PRESET)
            .withPermissionList(listOf())
            .build()
    }

    private fun createAlbumScope(): MaclePermissionScope {
        return MaclePermissionScope.Builder()
            .withId(SCOPE_PHOTOS_ALBUMS)
            .withName(activity.getString(R.string.permissionDialogTitleAlbum))
            .withDescription(activity.getString(R.string.permissionDialogDescAlbum))
            .withType(MaclePermissionScopeType.PRESET)
            .withPermissionList(listOf())
            .build()
    }

    private fun createContactsScope(): MaclePermissionScope {
        return MaclePermissionScope.Builder()
            .withId(SCOPE_CONTACTS)
            .withName(activity.getString(R.string.permissionDialogTitleContact))
            .withDescription(activity.getString(R.string.permissionDialogDescContact))
            .withType(MaclePermissionScopeType.PRESET)
            .withPermissionList(listOf())
            .build()
    }

    private fun createLocationScope(): MaclePermissionScope {
        return MaclePermissionScope.Builder()
            .withId(SCOPE_LOCATION)
            .withName(activity.getString(R.string.permissionDialogTitleLocation))
            .withDescription(activity.getString(R.string.permissionDialogDescLocation))
            .withType(MaclePermissionScopeType.PRESET)
            .withPermissionList(listOf())
            .build()
    }

    private fun createJumpToMiniAppScope(): MaclePermissionScope {
        return MaclePermissionScope.Builder()
            .withId(SCOPE_NAVIGATE_TO_MINI_APP)
            .withName(activity.getString(R.string.macle_navigation_permission_title))
            .withDescription(activity.getString(R.string.macle_navigation_permission_desc))
            .withType(MaclePermissionScopeType.PRESET)
            .withPermissionList(listOf())
            .build()
    }

    private fun createGotoBrowserScope(): MaclePermissionScope{
        return MaclePermissionScope.Builder()
            .withId(SCOPE_GOTO_BROWSER)
            .withName(activity.getString(R.string.macle_goto_browser_permission_title))
            .withDescription(activity.getString(R.string.macle_goto_browser_permission_desc))
            .withType(MaclePermissionScopeType.PRESET)
            .withPermissionList(listOf())
            .build()
    }


    private fun createWriteStorageScope(): MaclePermissionScope {
        return MaclePermissionScope.Builder()
            .withId(SCOPE_WRITE_STORAGE)
            .withName(activity.getString(R.string.macle_write_storage_permission_title))
            .withDescription(activity.getString(R.string.macle_write_storage_permission_desc))
            .withType(MaclePermissionScopeType.PRESET)
            .withPermissionList(listOf())
            .build()
    }

    /**
     * Reads the whole file as UTF-8 and parses it into ScopeAuthData, the same type saveAuthData
     * writes. Then it applies each saved item to the scope map.
     */
    private fun loadAuthFile(file: File) {
        file.inputStream().use {
            val text = it.readBytes().toString(Charsets.UTF_8)
            val gson = Gson()
            // Gson returns null for empty input, so an empty file restores nothing.
            val jsonObj = gson.fromJson(text, ScopeAuthData::class.java) ?: return
            authData[jsonObj.userId] = jsonObj
            val scopeInfo = jsonObj.scopeInfo
            for (scope in scopeInfo) {
                val scopeId = scope.scopeId
                val scopeInMap = scopes[scopeId]
                if (scopeInMap != null) {
                    (scopeInMap as PermissionScopeImpl).authResult = scope.result
                } else if (SdkInstanceHolder.getCurrentInstance().enterpriseInfo.authorization?.contains(scopeId)
                    ?: MacleAutoLoginScopes.isValidScope(scopeId)) {
                    // 只要是宿主声明过的scope和值为isValidScope都需要加进去注册
                    if (MacleAutoLoginScopes.isValidScope(scopeId)) {
                        // No withType call is made here, so the scope gets whatever type the
                        // builder defaults to.
                        val scopeImpl = MaclePermissionScope.Builder()
                            .withId(scopeId)
                            .withName(
                                activity.getString(
                                    MacleAutoLoginScopes.getName(scopeId)
                                )
                            )
                            .withDescription(
                                activity.getString(
                                    MacleAutoLoginScopes.getDesc(scopeId)
                                )
                            )
                            .withPermissionList(listOf())
                            .build()
                        (scopeImpl as PermissionScopeImpl).authResult = scope.result
                        scopes[scopeId] = scopeImpl
                    }
                }

            }

        }

    }

    /**
     * Uses the activity given at construction as the host for any dialog.
     */
    fun queryScopeAuth(scopeId: String, callback: MacleCallback<JSONObject>) {
        queryScopeAuthInActivity(scopeId, callback, activity)
    }

    /**
     * Always replaces the map entry, even one that was already registered. The name and
     * description then come from the MacleAutoLoginScopes lookups, not from the earlier scope.
     * Every call rewrites the file, so a batch handler writes once per scope.
     */
    fun registerScopeResult(scopeId: String, result: AuthResult) {
        val impl = MaclePermissionScope.Builder()
            .withId(scopeId)
            .withName(
                activity.getString(
                    MacleAutoLoginScopes.getName(scopeId)
                )
            )
            .withDescription(
                activity.getString(
                    MacleAutoLoginScopes.getDesc(scopeId)
                )
            )
            .withPermissionList(listOf())
            .build()
        (impl as PermissionScopeImpl).authResult = result
        scopes[scopeId] = impl
        //保存用户选择
        saveAuthData()
    }

    /**
     * The stored result decides without any UI. Only a scope still in its default state opens the
     * dialog, and the dialog's buttons then store the choice through updateScopeAuth.
     */
    fun queryScopeAuthInActivity(
        scopeId: String, callback: MacleCallback<JSONObject>, hostActivity: Activity
    ) {
        // An unknown scope logs and reports failure to the callback.
        val scope = scopes[scopeId]
        if (scope == null) {
            Log.e(TAG, "scope not exist, return")
            callback.onFail(JSONObject().put(AUTH_RESULT_KEY, DENY_VALUE))
            return
        }

        if (scope.authResult == AuthResult.ALLOW) {
            callback.onSuccess(JSONObject().put(AUTH_RESULT_KEY, ALLOW_VALUE))

        } else if (scope.authResult == AuthResult.DENY) {
            callback.onFail(JSONObject().put(AUTH_RESULT_KEY, DENY_VALUE))

        } else {
            // The app is looked up by the class name of the construction activity, not
            // hostActivity. When no app is registered, the method returns and the callback is not
            // called.
            val miniApp = ActivityAppRegistry.getApp(this.activity.javaClass.name) ?: return
            // showSingleDialog reads app_logo, app_name, scope_desc and scope_id from this object
            // with getString, so those keys must stay set here.
            val dataObj = JSONObject().put("app_name", miniApp.appName)
                .put("app_logo", miniApp.appLogo)
                .put("scope_id", scopeId)
                .put("scope_title", scope.name)
                .put("scope_desc", scope.description)
            //第一次授权，获取用户选择
            showSingleDialog(hostActivity, callback, dataObj)
        }
    }

    /**
     * Delegates with the activity given at construction as the host.
     */
    fun requestScopes(scopeIds: ArrayList<String>, callback: MacleCallback<JSONObject>) {
        requestScopesInActivity(scopeIds, callback, activity)
    }

    fun requestScopesInActivity(
        scopeIds: ArrayList<String>, callback: MacleCallback<JSONObject>, hostActivity: Activity
    ) {
        // This is a set, so adding AUTH_BASE a second time in a dialog handler keeps a single
        // entry. mutableSetOf keeps insertion order, which is the order the JSON array gets.
        val allowedList = mutableSetOf<String>()
        val denyList = mutableListOf<String>()
        val needAuthList = mutableListOf<ScopeAuthViewItem>()
        // Appends to the caller's list, so the caller sees AUTH_BASE in it afterwards. Every batch
        // request therefore asks for AUTH_BASE too.
        scopeIds.add("AUTH_BASE")
        // Any id missing from the host authorization list fails the whole request with no dialog.
        // For example, with the list ["a","AUTH_BASE"], a request for ["a","b"] fails with scopeId
        // "b". With a null list it fails with "a, b, AUTH_BASE".
        val needUseDefaultID = filterScopes(scopeIds, needAuthList, hostActivity, allowedList, denyList)
        if (!TextUtils.isEmpty(needUseDefaultID)) {
            callback.onFail(JSONObject().put("scopeId", needUseDefaultID))
            return
        }
        // With nothing pending, an earlier allow of a requested scope wins. For example, a=ALLOW,
        // b=DENY and AUTH_BASE=ALLOW give onSuccess with [a, AUTH_BASE], and b is not reported.
        if (needAuthList.isEmpty() && allowedList.isNotEmpty() &&
            (denyList.isEmpty() || allowedList.any { it != "AUTH_BASE" })
        ) {
            Log.i(TAG, "all already have permission")
            val allowedListStr = setToJsonArray(allowedList)
            callback.onSuccess(JSONObject().put("scopeIds", allowedListStr))
            return
        }
        // This is reached when nothing is pending and either nothing was allowed, or only
        // AUTH_BASE was allowed while something was denied. For example, a=DENY and
        // AUTH_BASE=ALLOW give onFail with ["a"].
        if (needAuthList.isEmpty()) {
            Log.i(TAG, "all already deny")
            val denyListStr = listToJsonArray(denyList)
            callback.onFail(JSONObject().put("scopeIds", denyListStr))
            return
        }
        // The dialog handlers add to these lists, so results decided before the dialog are merged
        // with the user's choice.
        showMultiDialog(hostActivity, callback, needAuthList, allowedList, denyList)
    }

    /**
     * Sorts each id into one of four groups: missing from the host authorization list, allowed,
     * denied, or pending. It returns the ids missing from the list, joined with ", ". The activity
     * parameter shadows the field and is used only to resolve strings.
     */
    fun filterScopes(
        scopeIds: ArrayList<String>,
        needAuthList: MutableList<ScopeAuthViewItem>,
        activity: Activity,
        allowedList: MutableSet<String>,
        denyList: MutableList<String>
    ): String {
        val needUseDefaultID = mutableListOf<String>()
        scopeIds.forEach {
            // The != true test treats a null authorization list the same as an id that is not in
            // it.
            if (SdkInstanceHolder.getCurrentInstance().enterpriseInfo.authorization?.contains(it) != true) {
                needUseDefaultID.add(it)
                return@forEach
            }
            val scope = scopes[it]
            val infoItem: ScopeAuthViewItem
            if (scope == null) {
                Log.d(TAG, "$it has no auth data")
                // An unregistered id still goes to the pending list. Its text comes from
                // MacleAutoLoginScopes, as it does for registered pending scopes.
                infoItem = ScopeAuthViewItem(it, activity.getString(MacleAutoLoginScopes.getDesc(it)))
            } else {
                //已授权无需展示
                if (scope.authResult == AuthResult.ALLOW) {
                    allowedList.add(it)
                    return@forEach
                }
                //拒绝无需展示
                if (scope.authResult == AuthResult.DENY) {
                    denyList.add(it)
                    return@forEach
                }
                infoItem = ScopeAuthViewItem(it, activity.getString(MacleAutoLoginScopes.getDesc(it)))
            }
            needAuthList.add(infoItem)
        }
        // Returns an empty string when every id passed; the caller checks for that with
        // TextUtils.isEmpty.
        return needUseDefaultID.joinToString(", ")
    }

    /**
     * Returns false for an unknown id and for a scope whose result is still default. No dialog is
     * shown.
     */
    fun isScopeAllowed(scopeId: String): Boolean {
        val scope = scopes[scopeId]
        if (scope == null) {
            Log.e(TAG, "scope not exist, return")
            return false
        }
        return scope.authResult == AuthResult.ALLOW
    }

    /**
     * When AUTH_BASE is the only pending item, the dialog becomes a plain base-authorization
     * prompt: the title is shown, and the scope list, select-all row, tip and divider are hidden.
     */
    private fun hideExtraViewsIfBaseOnly(
        needAuthList: List<ScopeAuthViewItem>, dialog: Dialog, recyclerView: RecyclerView
    ) {
        if (needAuthList.size == 1 && needAuthList[0].scopeId == "AUTH_BASE") {
            dialog.findViewById<TextView>(R.id.dialog_title).visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.obtain_permission_tip).visibility = View.GONE
            dialog.findViewById<View>(R.id.line2).visibility = View.GONE
            recyclerView.visibility = View.GONE
            dialog.findViewById<LinearLayout>(R.id.select_all_layout).visibility = View.GONE
        }
    }

    /**
     * AUTH_BASE is allowed whether or not it is checked, and other items are allowed only when
     * checked. Unchecked items keep their default result, so they are not saved and are asked
     * about again. For example, [a checked, b unchecked, AUTH_BASE] reports onSuccess with the
     * earlier allows plus AUTH_BASE and a.
     */
    private fun bindAllowAllButton(
        dialog: Dialog,
        needAuthList: List<ScopeAuthViewItem>,
        allowedList: MutableSet<String>,
        callback: MacleCallback<JSONObject>
    ) {
        dialog.findViewById<Button>(R.id.permission_allow_button).setOnClickListener {
            registerScopeResult("AUTH_BASE", AuthResult.ALLOW)
            allowedList.add("AUTH_BASE")
            needAuthList.forEach {
                if (it.scopeId != "AUTH_BASE" && !it.checked) {
                    return@forEach
                }
                registerScopeResult(it.scopeId, AuthResult.ALLOW)
                allowedList.add(it.scopeId)
            }
            val allowedListStr = setToJsonArray(allowedList)
            callback.onSuccess(JSONObject().put("scopeIds", allowedListStr))
            dialog.dismiss()
        }
    }

    /**
     * AUTH_BASE is always stored as DENY. Other items are denied only when checked, and unchecked
     * items keep their default result. The report uses the allows decided before the dialog. If
     * there were none, or only AUTH_BASE, it fails with denyList; otherwise it succeeds with those
     * allows, for example onSuccess ["x"] when x was already allowed.
     */
    private fun bindDenyAllButton(
        dialog: Dialog,
        needAuthList: List<ScopeAuthViewItem>,
        allowedList: MutableSet<String>,
        denyList: MutableList<String>,
        callback: MacleCallback<JSONObject>,
    ) {
        val btn = dialog.findViewById<Button>(R.id.permission_deny_button)
        btn.setBackgroundResource(R.drawable.permission_deny_shape)
        btn.setOnClickListener {
            registerScopeResult("AUTH_BASE", AuthResult.DENY)
            needAuthList.forEach {
                if (!it.checked) {
                    return@forEach
                }
                registerScopeResult(it.scopeId, AuthResult.DENY)
                denyList.add(it.scopeId)
            }
            // Only allows from before the dialog can be in allowedList here, because this handler
            // adds nothing to it.
            if (allowedList.isEmpty() || (allowedList.size == 1 && allowedList.contains(
                    "AUTH_BASE"
                ))
            ) {
                val denyListStr = listToJsonArray(denyList)
                callback.onFail(JSONObject().put("scopeIds", denyListStr))
            } else {
                val allowedListStr = setToJsonArray(allowedList)
                callback.onSuccess(JSONObject().put("scopeIds", allowedListStr))
            }
            dialog.dismiss()
        }
    }

    /**
     * Copies the values in iteration order, which is insertion order for sets from mutableSetOf.
     */
    private fun setToJsonArray(set: Set<String>): JSONArray {
        val array = JSONArray()
        set.forEach {
            array.put(it)
        }
        return array
    }

    private fun listToJsonArray(list: List<String>): JSONArray {
        val array = JSONArray()
        list.forEach {
            array.put(it)
        }
        return array
    }

    /**
     * An unknown id that is a valid auto-login scope is first registered with the result, which
     * already saves once. It is then set and saved again. Every path that reaches the end reports
     * an event with the id, name, result and a time in epoch milliseconds. Both single-dialog
     * buttons use this method.
     */
    fun updateScopeAuth(id: String, result: AuthResult) {
        var scopeImpl = scopes[id]
        if (scopeImpl == null) {
            if (!MacleAutoLoginScopes.isValidScope(id)) {
                Log.e(TAG, "scope not exist, return")
                return
            }
            registerScopeResult(id, result)
            scopeImpl = scopes[id]
        }
        (scopeImpl as PermissionScopeImpl).authResult = result
        saveAuthData()
        val sdk = SdkInstanceHolder.getCurrentInstance()
        val dataObj = JSONObject().put("scopeId", scopeImpl.id)
            .put("scopeName", scopeImpl.name)
            .put("authResult", result)
            .put("timestamp", System.currentTimeMillis())
        sdk.getEventHandler().reportPermissionAuthEvent(dataObj)
    }

    /**
     * Rebuilds the file from the whole scope map on every call. Only results that are not default
     * are kept, always under userId "default". Any other keys loaded from the file are dropped
     * from authData.
     */
    private fun saveAuthData() {
        authData.clear()
        val scopeList = mutableListOf<ScopeAuthItem>()
        for (iter in scopes) {
            val scope = iter.value
            if (scope.authResult != AuthResult.DEFAULT) {
                scopeList.add(
                    ScopeAuthItem(
                        scopeId = scope.id, scopeName = scope.name, result = scope.authResult
                    )
                )
            }
        }
        authData["default"] = ScopeAuthData("default", scopeList)

        val storageDir = AppDiskStore.getAppPath(appId).append("file")
        if (!storageDir.isDir()) {
            storageDir.mkdir()
        }
        val authFile = storageDir.append("app-auth.json").toFile()
        if (!authFile.exists()) {
            val newFile = authFile.createNewFile()
            // If the file cannot be created, nothing is written and the choices stay only in
            // memory.
            if (!newFile) {
                Log.e(TAG, "auth file create failed.")
                return
            }
        }
        val gson = Gson()
        val text = gson.toJson(authData["default"])
        // writeText replaces the whole file in UTF-8, so a write keeps no earlier content.
        authFile.writeText(text)
    }

    /**
     * updateScopeAuth saves and reports before the callback fires, so the callback sees the stored
     * state.
     */
    private fun bindAllowButton(
        dialog: Dialog, id: String, callback: MacleCallback<JSONObject>
    ) {
        dialog.findViewById<Button>(R.id.permission_allow_button).setOnClickListener {
            updateScopeAuth(id, AuthResult.ALLOW)
            callback.onSuccess(JSONObject().put(AUTH_RESULT_KEY, ALLOW_VALUE))
            dialog.dismiss()
        }
    }

    /**
     * Returns a new list, so callers can change it without touching authData. The list is empty
     * when no "default" entry exists.
     */
    fun getScopeAuthItems(): MutableList<ScopeAuthItem> {
        val scopeList = mutableListOf<ScopeAuthItem>()
        val def = authData["default"]
        if (null != def && def.scopeInfo != null) {
            val array: List<ScopeAuthItem> = def.scopeInfo!!
            scopeList.addAll(array)

        }
        return scopeList
    }

    /**
     * Stores DENY through updateScopeAuth, then fails the callback with DENY_VALUE and closes the
     * dialog.
     */
    private fun bindDenyButton(
        dialog: Dialog, id: String, callback: MacleCallback<JSONObject>
    ) {
        val btn = dialog.findViewById<Button>(R.id.permission_deny_button)
        btn.setBackgroundResource(R.drawable.permission_deny_shape)
        btn.setOnClickListener {
            updateScopeAuth(id, AuthResult.DENY)
            callback.onFail(JSONObject().put(AUTH_RESULT_KEY, DENY_VALUE))
            dialog.dismiss()
        }
    }

    /**
     * Glide loads the logo for the construction activity. The default logo is shown while loading
     * and also if the load fails.
     */
    private fun loadAppLogo(view: View, miniApp: MacleAppImpl) {
        val app_logo_iv = view.findViewById<ImageView>(R.id.permission_mini_app_logo)
        val defaultLogo = R.drawable.macle_logo_default
        Glide.with(activity).load(miniApp.appLogo).placeholder(defaultLogo).error(defaultLogo)
            .into(app_logo_iv)
    }

    /**
     * Shows the dialog as a full-width sheet pinned to the bottom of the screen, with the menu
     * animation.
     */
    private fun applyDialogWindow(dialog: Dialog) {
        dialog.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.main_menu_animStyle)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * AUTH_BASE is not listed. The adapter gets the same item objects that the button handlers
     * later read checked from.
     */
    private fun setupPermissionList(
        needAuthList: List<ScopeAuthViewItem>,
        view: RecyclerView,
        activity: Activity,
        allSelectBtn: CheckBox
    ) {
        val permissionList = mutableListOf<ScopeAuthViewItem>()
        needAuthList.forEach {
            if (it.scopeId == "AUTH_BASE") {
                return@forEach
            }
            permissionList.add(it)
        }
        view.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        view.adapter = ScopeAuthAdapter(activity, allSelectBtn, permissionList)
        // Keeps the scrollbar visible at all times.
        view.isScrollbarFadingEnabled = false
        view.scrollBarFadeDuration = 0
    }

    private fun setApplyTips(activity: Activity, view: View, miniApp: MacleAppImpl) {
        val tips = SpannableString(
            "${miniApp.appName} ${activity.getString(R.string.macle_permission_applies_for_str)}"
        )
        val boldStyle = StyleSpan(Typeface.BOLD)
        // The bold span covers exactly the app name at the start of the text.
        tips.setSpan(boldStyle, 0, miniApp.appName.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        view.findViewById<TextView>(R.id.app_apply_tips).text = tips
    }

    /**
     * The callback fires only from the allow or deny button. getString throws if a key is missing,
     * so dataObj must come from queryScopeAuthInActivity.
     */
    private fun showSingleDialog(
        activity: Activity, callback: MacleCallback<JSONObject>, dataObj: JSONObject
    ) {
        val dialog = Dialog(activity, R.style.MacleDialogTheme)
        val view = View.inflate(activity, R.layout.permission_dialog, null)
        dialog.setContentView(view)

        val app_logo_iv = view.findViewById<ImageView>(R.id.permission_mini_app_logo)
        val defaultLogo = R.drawable.macle_logo_default
        Glide.with(activity).load(dataObj.getString("app_logo")).placeholder(defaultLogo)
            .error(defaultLogo).into(app_logo_iv)

        view.findViewById<TextView>(R.id.dialog_title)
            .setText(activity.getString(R.string.permission_dialog_title))
        view.findViewById<TextView>(R.id.permission_title).text = activity.getString(
            R.string.permission_title, dataObj.getString("app_name")
        )
        view.findViewById<TextView>(R.id.permission_desc)
            .setText(dataObj.getString("scope_desc"))

        val scopeId = dataObj.getString("scope_id")
        bindDenyButton(dialog, scopeId, callback)
        bindAllowButton(dialog, scopeId, callback)
        applyDialogWindow(dialog)
        dialog.show()

    }

    /**
     * The app is looked up by hostActivity's class name and returns without calling the callback
     * if none is found. The dialog and logo use the construction activity, while the tip text uses
     * hostActivity.
     */
    fun showMultiDialog(
        hostActivity: Activity,
        callback: MacleCallback<JSONObject>,
        needAuthList: MutableList<ScopeAuthViewItem>,
        alreadyAllowedList: MutableSet<String>,
        denyList: MutableList<String>
    ) {
        val miniApp = ActivityAppRegistry.getApp(hostActivity.javaClass.name) ?: return
        val dialog = Dialog(activity, R.style.MacleDialogTheme)
        val view = View.inflate(activity, R.layout.permission_multi_dialog, null)
        dialog.setContentView(view)
        setApplyTips(hostActivity, view, miniApp)
        loadAppLogo(view, miniApp)

        val allSelectBtn = dialog.findViewById<CheckBox>(R.id.select_all_btn)
        val recyclerView = view.findViewById<RecyclerView>(R.id.permission_list)
        // The list is set up before hideExtraViewsIfBaseOnly, which may hide the RecyclerView.
        setupPermissionList(needAuthList, recyclerView, hostActivity, allSelectBtn)
        // This sets only the checkbox's starting state, not the items' checked flags.
        allSelectBtn.isChecked = true
        // A click sets every item's checked flag to the checkbox state, including the AUTH_BASE
        // item that the list does not show. It then redraws the list.
        allSelectBtn.setOnClickListener {
            for (item in needAuthList) {
                item.checked = allSelectBtn.isChecked
            }
            (recyclerView.adapter as ScopeAuthAdapter).notifyDataSetChanged()
        }

        hideExtraViewsIfBaseOnly(needAuthList, dialog, recyclerView)
        bindDenyAllButton(dialog, needAuthList, alreadyAllowedList, denyList, callback)
        bindAllowAllButton(dialog, needAuthList, alreadyAllowedList, callback)
        applyDialogWindow(dialog)
        dialog.show()
    }

}
