/*
 * Bridges the mini-app's Bluetooth commands to Android's BLE APIs and answers each one through a
 * MacleJsCallback with an errMsg string. dispatch parses the JSON parameters and routes by command
 * name. Most commands first check adapterState, then pass scope and runtime permission checks
 * before reaching the worker that touches the adapter or a GATT link. Per-device maps keyed by the
 * device address hold the GATT links, connect state, pending timers and discovered services.
 * Characteristic properties are cached under "device_service_characteristic" keys.
 * openBluetoothAdapter must succeed before discovery or connecting, and a connection plus finished
 * service discovery must come before service, characteristic or write commands.
 */
package com.huawei.astp.macle.manager

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.text.TextUtils
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.event.DeviceFoundEvent
import com.huawei.astp.macle.listener.ListenerRegistry
import com.huawei.astp.macle.listener.ResultListener
import com.huawei.astp.macle.model.BlueToothDevice
import com.huawei.astp.macle.permission.PermissionManager
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.sdk.MacleWithCancelCallback
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.ui.BaseActivity
import com.huawei.astp.macle.util.PermissionUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * BluetoothManager is used to manage bluetooth adapter and connection
 */
class BluetoothManager(private val engine: MiniAppEngine) {

    /**
     * Action names double as the command strings dispatch matches and as prefixes of every errMsg;
     * the state constants drive which commands are accepted.
     */
    companion object {

        private const val TAG = "BluetoothManager"

        private const val ACTION_OPEN_BLUETOOTH_ADAPTER = "openBluetoothAdapter"
        private const val ACTION_CLOSE_BLUETOOTH_ADAPTER = "closeBluetoothAdapter"
        private const val ACTION_START_BLUETOOTH_DEVICES_DISCOVERY =
            "startBluetoothDevicesDiscovery"
        private const val ACTION_STOP_BLUETOOTH_DEVICES_DISCOVERY = "stopBluetoothDevicesDiscovery"
        private const val ACTION_CREATE_BLE_CONNECTION = "createBLEConnection"
        private const val ACTION_CLOSE_BLE_CONNECTION = "closeBLEConnection"
        private const val ACTION_GET_BLE_DEVICE_SERVICES = "getBLEDeviceServices"
        private const val ACTION_GET_BLE_DEVICE_CHARACTERISTICS = "getBLEDeviceCharacteristics"
        private const val ACTION_READ_BLE_CHARACTERISTIC_VALUE = "readBLECharacteristicValue"
        private const val ACTION_WRITE_BLE_CHARACTERISTIC_VALUE = "writeBLECharacteristicValue"
        private const val ACTION_ON_BLUETOOTH_DEVICE_FOUND = "onBluetoothDeviceFound"
        private const val ACTION_OFF_BLUETOOTH_DEVICE_FOUND = "offBluetoothDeviceFound"

        /**
         * These names serve three roles: entries in the cached property lists, keys of the
         * properties JSON sent to the mini-app, and the writeType values that getWriteTypeCode
         * maps (write, writeNoResponse, signedWrite).
         */
        private const val PROPERTY_BROADCAST = "broadcast"
        private const val PROPERTY_READ = "read"
        private const val PROPERTY_WRITE_NO_RESPONSE = "writeNoResponse"
        private const val PROPERTY_WRITE = "write"
        private const val PROPERTY_NOTIFY = "notify"
        private const val PROPERTY_INDICATE = "indicate"
        private const val PROPERTY_SIGNED_WRITE = "signedWrite"
        private const val PROPERTY_EXTENDED_PROPERTIES = "extendedProperties"

        /**
         * Sentinel returned by getWriteTypeCode when a writeType has no Android write-type code.
         */
        private const val NOT_FOUND = -1

        /**
         * adapterState moves IDLE to ADAPTER_ON after a successful open, to DISCOVERING while a
         * scan runs, and back to ADAPTER_ON when the scan stops or times out; closeAdapter and a
         * refused enable request reset it to IDLE.
         */
        private const val STATE_IDLE = 0
        private const val STATE_ADAPTER_ON = 1
        private const val STATE_DISCOVERING = 2
        private const val STATE_RECONNECTING = 3

        /**
         * Holds the same nine command names that dispatch has branches for; any other command name
         * reaching dispatch is answered with a failure.
         */
        val supportedActions: Set<String> = setOf(
            ACTION_OPEN_BLUETOOTH_ADAPTER,
            ACTION_CLOSE_BLUETOOTH_ADAPTER,
            ACTION_START_BLUETOOTH_DEVICES_DISCOVERY,
            ACTION_STOP_BLUETOOTH_DEVICES_DISCOVERY,
            ACTION_CREATE_BLE_CONNECTION,
            ACTION_CLOSE_BLE_CONNECTION,
            ACTION_GET_BLE_DEVICE_SERVICES,
            ACTION_GET_BLE_DEVICE_CHARACTERISTICS,
            ACTION_WRITE_BLE_CHARACTERISTIC_VALUE
        )
    }

    /**
     * Read once from the engine at construction; used for system services, receiver registration,
     * permission requests and the app-registry lookup by class name.
     */
    private val hostActivity: Activity = engine.activity
    private var adapterState = STATE_IDLE
    /**
     * One-shot timer that ends a scan after 300 seconds; replaced on each start and cancelled by
     * stopDiscovery.
     */
    private var discoveryTimer: Timer? = null

    /**
     * Device ids are Bluetooth addresses: connectDevice resolves them with getRemoteDevice and the
     * GATT callback stores entries under gatt.device.address, so both sides agree on keys.
     * connectedGatts holds only links reported connected.
     */
    private val connectedGatts = mutableMapOf<String, BluetoothGatt>()
    /**
     * Keyed by deviceId + "_" + the target state; with STATE_CONNECTED being 2, device
     * "00:11:22:AA:BB:CC" gives "00:11:22:AA:BB:CC_2", the same key onConnectionStateChange
     * builds.
     */
    private val connectCallbacks = mutableMapOf<String, MacleJsCallback?>()
    /**
     * STATE_CONNECTING while an attempt is pending, STATE_CONNECTED once the callback reports the
     * link; queries and writes require STATE_CONNECTED.
     */
    private val connectStatus = mutableMapOf<String, Int>()
    /**
     * One timeout timer per pending connect; removed when the link comes up or when the timeout
     * fires.
     */
    private val connectTimers = mutableMapOf<String, Timer>()
    /**
     * Filled only by buildCharacteristics, so writeBLECharacteristicValue can check a writeType
     * only after getBLEDeviceCharacteristics ran for that service.
     */
    private val characteristicProperties = mutableMapOf<String, List<String>>()
    /**
     * Filled asynchronously by onServicesDiscovered; until then service, characteristic and write
     * commands for the device fail even though the link is connected.
     */
    private val discoveredServices = mutableMapOf<String, List<BluetoothGattService>>()

    private val tempDeviceId: String = ""
    /**
     * Null until openAdapter obtains it from the system BluetoothManager.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * One callback object serves every connection, so each handler tells devices apart by
     * gatt.device.address.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            Log.i(TAG, "onConnectionStateChange newState = $newState")
            // On a new link: cancel the timeout, record the GATT as connected, answer the stored
            // createBLEConnection callback, then start service discovery whose result arrives
            // later in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (gatt == null) {
                    return
                }
                val gattDeviceId = gatt.device.address
                // The timer is cancelled before replying so the timeout task does not also send a
                // failure for the same request.
                connectTimers.remove(gattDeviceId)?.cancel()
                connectStatus[gattDeviceId] = BluetoothProfile.STATE_CONNECTED
                connectedGatts[gatt.device.address] = gatt

                val callback = connectCallbacks[gattDeviceId + "_" + newState]
                callback?.success(JSONObject().put("errMsg", "createBLEConnection: ok"))
                // The success reply above is sent before services exist; getBLEDeviceServices
                // called right after may still fail until discovery finishes.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Cleanup runs only for a link previously recorded as connected; it drops all
                // per-device entries and closes the GATT.
                if (connectStatus[gatt?.device?.address] ==
                    BluetoothProfile.STATE_CONNECTED && gatt != null
                ) {
                    gatt.device?.address?.let { removeDevice(it) }
                    gatt.close()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (gatt == null) {
                return
            }
            Log.i(TAG, "onServicesDiscovered ${gatt.services}")
            // The service list is stored as reported, whatever the status value.
            discoveredServices[gatt.device.address] = gatt.services
        }

        override fun onServiceChanged(gatt: BluetoothGatt) {
            super.onServiceChanged(gatt)
            // The stale service list is dropped first, so queries made before rediscovery
            // completes fail instead of using outdated services.
            if (discoveredServices.containsKey(gatt.device.address)) {
                discoveredServices.remove(gatt.device.address)
            }
            gatt.discoverServices()
        }
    }

    /**
     * Returns the same receiver instance that openAdapter registers and that unregisters itself
     * when the adapter goes off.
     */
    fun stateReceiverProperty() = stateReceiver

    /**
     * Reacts only to adapter state changes; when the adapter turns or is turning off it stops any
     * scan and unregisters itself. stopDiscovery gets a null callback, so nothing is sent to the
     * mini-app from here.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action ?: "") {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // ERROR is the fallback when the extra is missing, which matches neither off
                    // state and leaves everything untouched.
                    val state = intent?.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                    )
                    if (state == BluetoothAdapter.STATE_OFF ||
                        state == BluetoothAdapter.STATE_TURNING_OFF
                    ) {
                        stopDiscovery(JSONObject(), null)
                        // After this, closeAdapter's own unregister call throws
                        // IllegalArgumentException, which it catches.
                        hostActivity.unregisterReceiver(this)
                    }
                }
            }
        }
    }

    /**
     * Callback for the legacy startLeScan API: it has no parsed scan record, so the event carries
     * an empty service list, null connectable flag, and the device name in both name fields.
     */
    private val leScanCallback: BluetoothAdapter.LeScanCallback =
        BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
            run {
                // Results are forwarded only while discovering, so late results after a stop or
                // timeout are dropped.
                if (adapterState != STATE_DISCOVERING) {
                    return@run
                }
                // The running app is found by the host activity's class name; with no registered
                // record the event is dropped.
                val record = ActivityAppRegistry.getApp(hostActivity::class.java.name)
                record?.dispatchToEngine(
                    hostActivity,
                    DeviceFoundEvent(
                        BlueToothDevice(
                            rssi,
                            ArrayList<ParcelUuid>(),
                            null,
                            device.address,
                            device.name,
                            device.name
                        )
                    )
                )
            }
        }

    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // Results without a scan record are skipped because the service UUIDs and advertised
            // name come from it.
            if (result.scanRecord == null) {
                return
            }
            if (adapterState != STATE_DISCOVERING) {
                return
            }
            // The connectable flag from the result is passed to the event as its third argument.
            val isConnected: Boolean? = result.isConnectable
            val record = ActivityAppRegistry.getApp(hostActivity::class.java.name)
            record?.dispatchToEngine(
                hostActivity,
                DeviceFoundEvent(
                    BlueToothDevice(
                        result.rssi,
                        result.scanRecord!!.serviceUuids,
                        isConnected,
                        result.device.address,
                        result.scanRecord!!.deviceName,
                        result.scanRecord!!.deviceName
                    )
                )
            )
        }
    }

    /**
     * Malformed inputParams become an empty JSONObject instead of throwing; e.g. "not json" for
     * createBLEConnection passes the state and permission checks and then fails with "deviceId can
     * not be empty".
     */
    fun dispatch(
        @NonNull macleGui: MacleGui,
        command: String,
        @NonNull inputParams: String,
        callback: MacleJsCallback?
    ) {
        val jsonParams: JSONObject = try {
            JSONObject(inputParams)
        } catch (e: JSONException) {
            JSONObject()
        }
        when (command) {
            ACTION_OPEN_BLUETOOTH_ADAPTER -> openAdapterWithPermission(jsonParams, callback)
            ACTION_CLOSE_BLUETOOTH_ADAPTER -> closeAdapter(jsonParams, callback)
            ACTION_START_BLUETOOTH_DEVICES_DISCOVERY -> startDiscoveryWithPermission(macleGui, jsonParams, callback)
            ACTION_STOP_BLUETOOTH_DEVICES_DISCOVERY -> stopDiscovery(jsonParams, callback)
            ACTION_CREATE_BLE_CONNECTION -> createConnection(jsonParams, callback)
            ACTION_CLOSE_BLE_CONNECTION -> closeConnection(jsonParams, callback)
            ACTION_GET_BLE_DEVICE_SERVICES -> getServices(jsonParams, callback)
            ACTION_GET_BLE_DEVICE_CHARACTERISTICS -> getCharacteristics2(jsonParams, callback)
            ACTION_WRITE_BLE_CHARACTERISTIC_VALUE -> writeValue(jsonParams, callback)
            else -> replyFail("$command fail", callback)
        }
    }

    /**
     * Used to tear down without a reply: an idle manager has nothing to release, otherwise
     * closeAdapter runs with a null callback.
     */
    fun closeAdapterIfOpen() {
        if (adapterState == STATE_IDLE) {
            // 非已开启，直接返回
            return
        }
        closeAdapter(JSONObject(), null)
    }

    /**
     * Opening passes the bluetooth scope and runtime permission checks; checkBluetoothPermission
     * skips its adapter-enabled check for this action, since the adapter may still be off or not
     * yet obtained.
     */
    fun openAdapterWithPermission(params: JSONObject, callback: MacleJsCallback?) {
        checkBluetoothPermission(params, callback, ACTION_OPEN_BLUETOOTH_ADAPTER) {
            p, cb -> openAdapter(p, cb)
        }
    }

    /**
     * 开启模块
     */
    private fun openAdapter(params: JSONObject, callback: MacleJsCallback?) {
        // An open while scanning reports success without touching the adapter or registering the
        // receiver again.
        if (adapterState == STATE_DISCOVERING) {
            Log.i(TAG, "openAdapter is scanning")
            callback?.success(JSONObject().put("errMsg", "openBluetoothAdapter: ok"))
            return
        }
        // Both classic Bluetooth and BLE features must be present; either missing gives the same
        // failure as a missing adapter.
        val hasBt = hostActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
        val hasBle = hostActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        if (!hasBt || !hasBle) {
            // 设备不支持蓝牙，或者不支持BLE
            replyFail("$ACTION_OPEN_BLUETOOTH_ADAPTER fail, init bluetooth adapter fail.", callback)
            return
        }
        // getSystemService may return null, in which case the adapter stays null and the open
        // fails below.
        val bluetoothManager =
            ContextCompat.getSystemService(hostActivity, android.bluetooth.BluetoothManager::class.java)
        bluetoothAdapter = bluetoothManager?.adapter
        val adapter = bluetoothAdapter
        if (adapter == null) {
            // 不能初始化蓝牙适配器
            replyFail("$ACTION_OPEN_BLUETOOTH_ADAPTER fail, init bluetooth adapter fail.", callback)
            return
        }
        // The receiver is registered before checking isEnabled, so an adapter turned on by the
        // user and later switched off is also noticed.
        hostActivity.registerReceiver(stateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // An enabled adapter moves straight to ADAPTER_ON; otherwise the state is decided only
        // when the user answers the enable request.
        if (adapter.isEnabled) { // 已开启
            adapterState = STATE_ADAPTER_ON
            callback?.success(JSONObject().put("errMsg", "$ACTION_OPEN_BLUETOOTH_ADAPTER: ok"))
        } else {
            // 提示开启
            enableAdapterByUser(callback)
        }
    }

    /**
     * Registers a result listener, then launches the system enable request; the listener sets
     * ADAPTER_ON and replies ok on RESULT_OK, or resets to IDLE and replies a failure otherwise.
     */
    private fun enableAdapterByUser(callback: MacleJsCallback?) {
        ListenerRegistry.addResultListener(object : ResultListener {
            override fun onResult(result: ActivityResult) {
                if (result.resultCode == Activity.RESULT_OK) {
                    adapterState = STATE_ADAPTER_ON
                    callback?.success(JSONObject().put("errMsg", "$ACTION_OPEN_BLUETOOTH_ADAPTER: ok"))
                } else {
                    adapterState = STATE_IDLE
                    replyFail(
                        "$ACTION_OPEN_BLUETOOTH_ADAPTER fail, please open bluetooth config in " +
                            "Settings and try again",
                        callback
                    )
                }
            }
        })
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        val act = hostActivity
        // The request can be launched only through the bluetooth launcher of a BaseActivity host.
        if (act is BaseActivity) {
            act.bluetooth.launch(intent)
        }
    }

    private fun closeAdapter(params: JSONObject, callback: MacleJsCallback?) {
        // A running discovery is stopped and its timer cancelled, then the state resets to idle.
        // Then every GATT is disconnected and closed, every connect timer is cancelled so no late
        // timeout reply fires, and every per-device cache is cleared.
        stopDiscovery(params, null)
        // stopDiscovery acts only while the state is DISCOVERING, so it must run before the state
        // is reset to IDLE.
        adapterState = STATE_IDLE
        // 清空所有连接和资源
        for (entry in connectedGatts.entries) {
            entry.value.disconnect()
            entry.value.close()
        }
        connectedGatts.clear()
        connectStatus.clear()
        connectCallbacks.clear()
        for (entry in connectTimers.entries) {
            entry.value.cancel()
        }
        connectTimers.clear()
        discoveredServices.clear()
        characteristicProperties.clear()

        // Unregistering throws IllegalArgumentException if the receiver is not registered, e.g.
        // after it unregistered itself on adapter-off or when open failed before registering it.
        try {
            hostActivity.unregisterReceiver(stateReceiver)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "closeBluetoothAdapter IllegalArgumentException")
        }
        callback?.success(JSONObject().put("errMsg", "$ACTION_CLOSE_BLUETOOTH_ADAPTER: ok"))
    }

    /**
     * Flow: reject when idle, look up the app's PermissionManager, then either query the location
     * scope (bluetooth scope already allowed) or request both scopes; every success path ends in
     * requestPermission2 with the Bluetooth permissions plus fine location, then
     * startDiscoveryIfEnabled.
     */
    fun startDiscoveryWithPermission(
        gui: MacleGui,
        params: JSONObject,
        callback: MacleJsCallback?
    ) {
        if (adapterState == STATE_IDLE) {
            // 1. 初始态
            replyFail(
                "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, " +
                    "can not start bluetooth discovery, because adapter state is not valid",
                callback
            )
            return
        }

        // 2.1 已开启，同时已授权
        val permissionAuth = getPermissionAuth(gui)
        // Null when no app record is registered for the GUI's activity or the record has no
        // engine.
        if (permissionAuth == null) {
            replyFail("$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail", callback)
            return
        }
        if (permissionAuth.isScopeAllowed("scope.bluetooth")) {
            requestLocationPermission(permissionAuth, params, callback)
        } else {
            // 2.2 已开启，未授权 : 弹授权框，等待用户同意
            permissionAuth.requestScopes(
                arrayListOf("scope.location", "scope.bluetooth"),
                object : MacleWithCancelCallback<JSONObject>() {
                    override fun onSuccess(result: JSONObject?) {
                        // 用户已允许授权
                        val permissions = PermissionUtil.bluetoothPermissions() +
                            Manifest.permission.ACCESS_FINE_LOCATION
                        requestPermission2(
                            permissions,
                            params,
                            callback,
                            ACTION_START_BLUETOOTH_DEVICES_DISCOVERY
                        ) { p, cb ->
                            startDiscoveryIfEnabled(p, cb)
                        }
                    }

                    override fun onFail(result: JSONObject?) {
                        replyFail(
                            "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, unauthorized, " +
                                "user does not allow bluetooth authority",
                            callback
                        )
                    }

                    override fun onCancel(result: JSONObject?) {
                        replyFail(
                            "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, unauthorized, " +
                                "user cancel authorize",
                            callback
                        )
                    }
                }
            )
        }
    }

    private fun getPermissionAuth(gui: MacleGui): PermissionManager? {
        // Uses the GUI's host activity, not this manager's hostActivity, to find the app record.
        val context: Context = gui.hostActivity
        val record = ActivityAppRegistry.getApp(context::class.java.name) ?: return null
        val engine = record.engine ?: return null
        return engine.permissionManager
    }

    private fun requestLocationPermission(
        permissionAuth: PermissionManager,
        params: JSONObject,
        callback: MacleJsCallback?
    ) {
        // The location scope is checked separately because it is not implied by the bluetooth
        // scope; its success path matches the scope-request success in
        // startDiscoveryWithPermission.
        permissionAuth.queryScopeAuth("scope.location", object : MacleWithCancelCallback<JSONObject>() {

            override fun onSuccess(result: JSONObject?) {
                // 用户已允许授权
                val permissions = PermissionUtil.bluetoothPermissions() +
                    Manifest.permission.ACCESS_FINE_LOCATION
                requestPermission2(
                    permissions,
                    params,
                    callback,
                    ACTION_START_BLUETOOTH_DEVICES_DISCOVERY
                ) { p, cb ->
                    startDiscoveryIfEnabled(p, cb)
                }
            }

            override fun onFail(result: JSONObject?) {
                replyFail(
                    "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, " +
                        "unauthorized, user does not allow location authority",
                    callback
                )
            }

            override fun onCancel(result: JSONObject?) {
                replyFail(
                    "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, unauthorized, user " +
                        "cancel authorize",
                    callback
                )
            }
        })
    }

    /**
     * Runs func synchronously when all permissions are already granted; otherwise asks through the
     * SDK event handler and runs func only if verifyGrantResults accepts the results. The same
     * params and callback reach func on either path.
     */
    private fun requestPermission2(
        permissions: Array<String>,
        params: JSONObject,
        callback: MacleJsCallback?,
        action: String,
        func: (JSONObject, MacleJsCallback?) -> Unit
    ) {
        if (PermissionUtil.hasPermissions(hostActivity, permissions)) { // 已授权
            func(params, callback)
        } else { // 未授权
            val eventHandler = SdkInstanceHolder.instance.eventHandler
            eventHandler.requestPermission(hostActivity, permissions) { requestPermissions, grantResults ->
                val permissionDescription = hostActivity.getString(R.string.macle_permission_bluetooth_title)
                if (PermissionUtil.verifyGrantResults(
                        hostActivity,
                        requestPermissions,
                        grantResults,
                        permissionDescription
                    )
                ) {
                    func(params, callback)
                } else {
                    replyFail(
                        "$action fail, unauthorized, user does not allow bluetooth authority",
                        callback
                    )
                }
            }
        }
    }

    /**
     * 开启蓝牙设备搜索
     */
    private fun startDiscoveryIfEnabled(params: JSONObject, callback: MacleJsCallback?) {
        // A null adapter counts as disabled; a disabled adapter triggers a full close, so the
        // state returns to IDLE and the mini-app must open the adapter again.
        val isEnabled = bluetoothAdapter?.isEnabled ?: false
        if (!isEnabled) {
            // 蓝牙未开启
            closeAdapter(params, null)
            replyFail(
                "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail" +
                    ", please open bluetooth config in Settings and try again.",
                callback
            )
            return
        }

        // service uuids
        val services = if (params.has("services")) params.optJSONArray("services") else null
        // has() true with optJSONArray null means the key holds something other than an array,
        // e.g. "services": "180D" fails here.
        if (params.has("services") && services == null) {
            replyFail("$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, services is not an array", callback)
            return
        }
        startBleScan(services, callback)
    }

    /**
     * 开启扫描同时开启定时器，指定时间后关闭扫描
     */
    private fun startBleScan(services: JSONArray?, callback: MacleJsCallback?) {
        // Rechecked because this can run after asynchronous permission prompts, during which
        // closeAdapter may have reset the state.
        if (adapterState == STATE_IDLE) {
            replyFail(
                "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, " +
                    "can not start bluetooth discovery, because adapter state is not valid",
                callback
            )
            return
        }

        // bluetoothLeScanner is null when the adapter is off, which is reported as a settings
        // problem.
        val scanner = bluetoothAdapter!!.bluetoothLeScanner
        if (scanner == null) {
            replyFail(
                "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, " +
                    "please open bluetooth config in Settings and try again.",
                callback
            )
            return
        }

        // 启动定时任务
        discoveryTimer?.cancel()
        // The previous timer is cancelled first so only one timeout is pending; 300 * 1000L ms is
        // 5 minutes, after which the scan stops and the state returns to ADAPTER_ON without any
        // reply.
        discoveryTimer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    adapterState = STATE_ADAPTER_ON
                    scanner.stopScan(scanCallback)
                    Log.i(TAG, "scanLeDevice scan time out ")
                }
            }, 300 * 1000L)
        }

        // Any service string that is not a full UUID makes ParcelUuid.fromString throw; e.g. the
        // short form "180D" fails because UUID.fromString needs the five dash-separated groups.
        val filters = try {
            buildScanFilters(services)
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, ${e.message}")
            replyFail(
                "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, IllegalArgumentException",
                callback
            )
            return
        }
        val settings = ScanSettings.Builder().build()
        // Without a services key the filters are null and the scan is unfiltered.
        if (filters != null) {
            scanner.startScan(filters, settings, scanCallback)
        } else {
            scanner.startScan(scanCallback)
        }
        // The state is set only after the scan starts; scanCallback forwards results only while it
        // is DISCOVERING.
        adapterState = STATE_DISCOVERING
        callback?.success(JSONObject().put("errMsg", "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY: ok"))
    }

    /**
     * 使用 BluetoothAdapter.startLeScan 开启扫描，指定时间后关闭扫描
     */
    private fun startLegacyLeScan(services: JSONArray?, callback: MacleJsCallback?) {
        // Legacy path: requires ADAPTER_ON, converts services to UUIDs, and uses
        // BluetoothAdapter.startLeScan with leScanCallback instead of the BLE scanner.
        if (adapterState != STATE_ADAPTER_ON) {
            replyFail(
                "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, " +
                    "can not start bluetooth discovery, because adapter state is not valid",
                callback
            )
            return
        }
        if (adapterState != STATE_ADAPTER_ON && adapterState != STATE_RECONNECTING) {
            replyFail(
                "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, " +
                    "can not start bluetooth discovery, because adapter state is not valid",
                callback
            )
            return
        }

        // 启动定时任务
        discoveryTimer = Timer().also {
            // Same 300-second limit as startBleScan, but stops the legacy scan started with
            // leScanCallback.
            it.schedule(object : TimerTask() {
                override fun run() {
                    adapterState = STATE_ADAPTER_ON
                    bluetoothAdapter!!.stopLeScan(leScanCallback)
                }
            }, 300 * 1000L)
        }

        // A null list means no UUID filter; any entry that is not a valid UUID string aborts with
        // a failure before scanning starts.
        var uuids: MutableList<UUID>? = null
        if (services != null) {
            uuids = mutableListOf()
            for (i in 0 until services.length()) {
                try {
                    uuids.add(UUID.fromString(services.getString(i)))
                } catch (e: IllegalArgumentException) {
                    Log.d(TAG, "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, ${e.message}")
                    replyFail(
                        "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail, IllegalArgumentException",
                        callback
                    )
                    return
                }
            }
        }
        val adapter = bluetoothAdapter!!
        val started = if (uuids != null) {
            adapter.startLeScan(uuids.toTypedArray(), leScanCallback)
        } else {
            adapter.startLeScan(leScanCallback)
        }
        // startLeScan reports whether the scan began; the state becomes DISCOVERING only on true.
        if (started) {
            adapterState = STATE_DISCOVERING
            callback?.success(JSONObject().put("errMsg", "$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY: ok"))
        } else {
            replyFail("$ACTION_START_BLUETOOTH_DEVICES_DISCOVERY fail", callback)
        }
    }

    /**
     * Builds one ScanFilter per service UUID; Android reports a result that matches any filter in
     * the list, so the UUIDs act as alternatives.
     */
    private fun buildScanFilters(services: JSONArray?): MutableList<ScanFilter>? {
        if (services == null) {
            return null
        }
        // 从 JSONArray 动态生成 ScanFilter
        val ret = mutableListOf<ScanFilter>()
        // For an empty array the range 0..-1 is empty and an empty list is returned, not null.
        for (i in 0..services.length() - 1) {
            val filter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(services.getString(i)))
                .build()
            ret.add(filter)
        }
        return ret
    }

    /**
     * Only a running scan can be stopped; otherwise a failure is sent, which is silent for
     * internal callers like closeAdapter and stateReceiver that pass a null callback.
     */
    private fun stopDiscovery(params: JSONObject, callback: MacleJsCallback?) {
        if (adapterState == STATE_DISCOVERING) {
            // 2已开启，正在搜索蓝牙设备： 停止搜索
            adapterState = STATE_ADAPTER_ON

            // 终止定时任务
            discoveryTimer?.cancel()
            if (bluetoothAdapter != null) {
                val scanner = bluetoothAdapter!!.bluetoothLeScanner
                scanner?.stopScan(scanCallback)
            }
            callback?.success(JSONObject().put("errMsg", "$ACTION_STOP_BLUETOOTH_DEVICES_DISCOVERY: ok"))
        } else {
            replyFail(
                "$ACTION_STOP_BLUETOOTH_DEVICES_DISCOVERY fail, " +
                    "can not stop bluetooth discovery, because discovery didn't start",
                callback
            )
        }
    }

    /**
     * 创建和蓝牙通信的连接, 目前只支持BLE连接
     */
    private fun createConnection(params: JSONObject, callback: MacleJsCallback?) {
        // Connect requests need an opened adapter, then pass the same permission and
        // adapter-enabled checks as other commands before connectDevice runs.
        if (adapterState == STATE_IDLE) {
            // 1. 初始态
            replyFail(
                "$ACTION_CREATE_BLE_CONNECTION fail, " +
                    "can not connect, because adapter state is not valid",
                callback
            )
            return
        }

        // 2.1. 已开启，同时已授权
        checkBluetoothPermission(params, callback, ACTION_CREATE_BLE_CONNECTION) {
            p, cb -> connectDevice(p, cb)
        }
    }

    /**
     * Chain shared by most commands: SDK scope check for bluetooth, then runtime permissions via
     * requestPermission2, then an adapter-enabled check. A disabled adapter closes everything and
     * fails, except for openBluetoothAdapter, which runs func regardless.
     */
    private fun checkBluetoothPermission(
        params: JSONObject,
        callback: MacleJsCallback?,
        action: String,
        func: (JSONObject, MacleJsCallback?) -> Unit
    ) {
        MacleSdk.checkPermissionAuth(hostActivity,
            "scope.bluetooth",
            object : MacleWithCancelCallback<JSONObject?>() {

                override fun onSuccess(result: JSONObject?) {
                    // 用户已允许授权
                    val permissions = PermissionUtil.bluetoothPermissions()
                    requestPermission2(permissions, params, callback, action) { p, cb ->
                        val isEnabled = bluetoothAdapter?.isEnabled ?: false
                        if (isEnabled || action == ACTION_OPEN_BLUETOOTH_ADAPTER) {
                            func(p, cb)
                        } else {
                            // 蓝牙未开启
                            closeAdapter(p, null)
                            replyFail(
                                "$action fail, please open bluetooth config in Settings " +
                                    "and try again.",
                                cb
                            )
                        }
                    }
                }

                override fun onFail(result: JSONObject?) {
                    // 用户拒绝授权
                    replyFail(
                        "$action fail, unauthorized, " +
                            "user does not allow bluetooth authority",
                        callback
                    )
                }

                override fun onCancel(result: JSONObject?) {
                    // 用户取消授权
                    replyFail(
                        "$action fail, unauthorized, user cancel authorize",
                        callback
                    )
                }
            })
    }

    /**
     * An already connected device answers ok without a new attempt, a device still connecting is
     * rejected, and anything else starts a connection with a timeout.
     */
    private fun connectDevice(params: JSONObject, callback: MacleJsCallback?) {
        val deviceId: String? = getRequiredString(params, "deviceId", ACTION_CREATE_BLE_CONNECTION, callback)
        if (deviceId == null) {
            return
        }
        val gatt = connectedGatts[deviceId]
        if (gatt != null) {
            callback?.success(JSONObject().put("errMsg", "$ACTION_CREATE_BLE_CONNECTION: ok"))
            return
        }
        val connectStatus = connectStatus[deviceId]
        if (connectStatus == null || connectStatus != BluetoothProfile.STATE_CONNECTING) {
            // Timeout in milliseconds, 30000 when absent; e.g. "timeout": 5000 fails the request
            // after 5 seconds if no link comes up.
            val timeout = params.optLong("timeout", 30000L)
            try {
                // getRemoteDevice throws IllegalArgumentException for an address not in upper-case
                // colon form, e.g. "00:11:22:aa:bb:cc" or "AA-BB", caught below.
                val device = bluetoothAdapter!!.getRemoteDevice(deviceId)
                // The callback and CONNECTING state are stored before connectGatt so a quick
                // connection callback finds them.
                connectCallbacks[deviceId + "_" + BluetoothProfile.STATE_CONNECTED] = callback
                this.connectStatus[deviceId] = BluetoothProfile.STATE_CONNECTING
                // autoConnect is false, so this is a direct attempt that the timer below can end.
                val pendingGatt = device.connectGatt(hostActivity, false, gattCallback)

                // 启动定时任务
                connectTimers[deviceId] = Timer().also {
                    it.schedule(object : TimerTask() {
                        override fun run() {
                            // Closing the pending GATT ends the attempt, so no later connection
                            // reports success. Clearing the timer and status allows a later
                            // createBLEConnection for this device to start a new attempt.
                            pendingGatt?.close()
                            connectTimers.remove(deviceId)
                            this@BluetoothManager.connectStatus.remove(deviceId)
                            replyFail(
                                "$ACTION_CREATE_BLE_CONNECTION fail, connect time out",
                                callback
                            )
                        }
                    }, timeout)
                }
            } catch (e: IllegalArgumentException) {
                Log.d(TAG, "$ACTION_CREATE_BLE_CONNECTION fail, ${e.message}")
                replyFail("$ACTION_CREATE_BLE_CONNECTION fail, IllegalArgumentException", callback)
            }
        } else {
            replyFail(
                "$ACTION_CREATE_BLE_CONNECTION fail, can not $ACTION_CREATE_BLE_CONNECTION for device: $deviceId, " +
                    "because it is connecting",
                callback
            )
        }
    }

    /**
     * Closing requires a GATT recorded as connected; it disconnects and closes the link locally,
     * then drops the device's cached state.
     */
    private fun closeConnection(params: JSONObject, callback: MacleJsCallback?) {
        val deviceId: String? = getRequiredString(params, "deviceId", ACTION_CLOSE_BLE_CONNECTION, callback)
        if (deviceId == null) {
            return
        }
        val gatt = connectedGatts[deviceId]
        if (gatt == null) {
            replyFail(
                "$ACTION_CLOSE_BLE_CONNECTION fail, can not closeBleConnection for device: $deviceId, " +
                    "you need connect it first",
                callback
            )
            return
        }
        val connectStatus = connectStatus[deviceId]
        if (connectStatus != BluetoothProfile.STATE_CONNECTED) {
            replyFail(
                "$ACTION_CLOSE_BLE_CONNECTION fail, can not $ACTION_CLOSE_BLE_CONNECTION for device: $deviceId, " +
                    "because link state is not valid",
                callback
            )
            return
        }
        gatt.disconnect()
        gatt.close()
        removeDevice(deviceId)
        callback?.success(JSONObject().put("errMsg", "$ACTION_CLOSE_BLE_CONNECTION: ok"))
    }

    /**
     * Drops every per-device entry; characteristic keys begin with the device id followed by "_",
     * so a prefix match removes them, and fixed-length addresses keep one device from matching
     * another's keys.
     */
    private fun removeDevice(deviceId: String) {
        connectedGatts.remove(deviceId)
        connectStatus.remove(deviceId)
        discoveredServices.remove(deviceId)
        val iterator = characteristicProperties.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next().key
            if (key.startsWith(deviceId)) {
                iterator.remove()
            }
        }
    }

    /**
     * Service queries use the same idle check and permission chain before queryServices runs.
     */
    private fun getServices(params: JSONObject, callback: MacleJsCallback?) {
        if (adapterState == STATE_IDLE) {
            // 1. 初始态
            replyFail(
                "$ACTION_CREATE_BLE_CONNECTION fail, " +
                    "can not connect, because adapter state is not valid",
                callback
            )
            return
        }

        // 2.1. 已开启，同时已授权
        checkBluetoothPermission(params, callback, ACTION_GET_BLE_DEVICE_SERVICES) {
            p, cb -> queryServices(p, cb)
        }
    }

    /**
     * Requires a deviceId, a GATT in connectedGatts with STATE_CONNECTED, and finished service
     * discovery; each missing step gives its own failure.
     */
    private fun queryServices(params: JSONObject, callback: MacleJsCallback?) {
        val deviceId: String? =
            getRequiredString(params, "deviceId", ACTION_GET_BLE_DEVICE_SERVICES, callback)
        if (deviceId == null) {
            return
        }
        if (connectedGatts[deviceId] == null) {
            replyFail(
                "$ACTION_GET_BLE_DEVICE_SERVICES fail, can not getBLEDeviceServices for device: " +
                    "$deviceId, you need connect it first",
                callback
            )
            return
        }
        if (connectStatus[deviceId] != BluetoothProfile.STATE_CONNECTED) {
            replyFail(
                "$ACTION_GET_BLE_DEVICE_SERVICES fail, can not getBLEDeviceServices " +
                    "for device: $deviceId, because link state is not valid",
                callback
            )
            return
        }
        val gattServices = discoveredServices[deviceId]
        if (gattServices == null) {
            replyFail("$ACTION_GET_BLE_DEVICE_SERVICES fail", callback)
            return
        }
        val servicesArray = JSONArray()
        for (service in gattServices) {
            val serviceInfo = JSONObject()
            serviceInfo.put("uuid", service.uuid)
            // isPrimary is true only for SERVICE_TYPE_PRIMARY; secondary services report false.
            serviceInfo.put("isPrimary", service.type == BluetoothGattService.SERVICE_TYPE_PRIMARY)
            servicesArray.put(serviceInfo)
        }
        callback?.success(JSONObject()
            .put("errMsg", "$ACTION_GET_BLE_DEVICE_SERVICES: ok")
            .put("services", servicesArray))
    }

    /**
     * Characteristic queries use the same idle check and permission chain before
     * queryCharacteristics runs.
     */
    private fun getCharacteristics2(params: JSONObject, callback: MacleJsCallback?) {
        if (adapterState == STATE_IDLE) {
            // 1. 初始态
            replyFail("$ACTION_CREATE_BLE_CONNECTION fail, can not connect, " +
                "because adapter state is not valid", callback)
            return
        }

        // 2.1. 已开启，同时已授权
        checkBluetoothPermission(params, callback, ACTION_GET_BLE_DEVICE_CHARACTERISTICS) {
            p, cb -> queryCharacteristics(p, cb)
        }
    }

    /**
     * Needs deviceId and serviceId, a connected link and discovered services; a serviceId matching
     * no discovered service fails after buildCharacteristics returns null.
     */
    private fun queryCharacteristics(params: JSONObject, callback: MacleJsCallback?) {
        val deviceId: String? =
            getRequiredString(params, "deviceId", ACTION_GET_BLE_DEVICE_CHARACTERISTICS, callback)
        if (deviceId == null) {
            return
        }
        val serviceId: String? =
            getRequiredString(params, "serviceId", ACTION_GET_BLE_DEVICE_CHARACTERISTICS, callback)
        if (serviceId == null) {
            return
        }
        val gatt = connectedGatts[deviceId]
        if (gatt == null) {
            replyFail(
                "$ACTION_GET_BLE_DEVICE_CHARACTERISTICS fail, can not getBLEDeviceCharacteristics " +
                    "for device: $deviceId, you need connect it first",
                callback
            )
            return
        }
        val connectStatus = connectStatus[deviceId]
        if (connectStatus != BluetoothProfile.STATE_CONNECTED) {
            replyFail(
                "$ACTION_GET_BLE_DEVICE_CHARACTERISTICS fail, can not getBLEDeviceCharacteristics " +
                    "for device: $deviceId, because link state is not valid",
                callback
            )
            return
        }
        val gattServices = discoveredServices[deviceId]
        if (gattServices == null) {
            replyFail(
                "$ACTION_GET_BLE_DEVICE_CHARACTERISTICS fail, can not getBLEDeviceCharacteristics " +
                    "for device: $deviceId service: $serviceId",
                callback
            )
            return
        }
        val characteristicsArray = buildCharacteristics(deviceId, gattServices, serviceId)
        if (characteristicsArray == null) {
            replyFail(
                "$ACTION_GET_BLE_DEVICE_CHARACTERISTICS fail, can not getBLEDeviceCharacteristics " +
                    "for device: $deviceId service: $serviceId",
                callback
            )
            return
        }
        callback?.success(JSONObject()
            .put("errMsg", "$ACTION_GET_BLE_DEVICE_CHARACTERISTICS: ok")
            .put("characteristics", characteristicsArray))
    }

    /**
     * Matches serviceId against UUID.toString(), which is lower-case, so an upper-case serviceId
     * finds nothing. Only the first matching service is listed, and caching each characteristic's
     * properties here is what later write validation relies on.
     */
    private fun buildCharacteristics(
        deviceId: String,
        gattServices: List<BluetoothGattService>,
        serviceId: String
    ): JSONArray? {
        val characteristicsArray = JSONArray()
        for (gattService in gattServices) {
            if (gattService.uuid.toString() == serviceId) {
                for (characteristic in gattService.characteristics) {
                    val characteristicInfo = JSONObject()
                    characteristicInfo.put("uuid", characteristic.uuid)
                    val properties = propertyFlagsToList(characteristic.properties)
                    characteristicProperties[deviceId + "_" + serviceId + "_" + characteristic.uuid] = properties
                    characteristicInfo.put("properties", propertiesToJson(properties))
                    characteristicsArray.put(characteristicInfo)
                }
                return characteristicsArray
            }
        }
        return null
    }

    // Convert property flags to a list of strings
    private fun propertyFlagsToList(flags: Int): List<String> {
        val properties = mutableListOf<String>()

        // Tests bits 0 to 7 one at a time; a set bit yields exactly that constant's value, and an
        // unset bit yields 0, which matches no branch. E.g. flags 0x0A (READ 0x02 | WRITE 0x08)
        // give ["read", "write"] in bit order.
        for (i in 0..7) {
            when (flags and (1 shl i)) {
                BluetoothGattCharacteristic.PROPERTY_BROADCAST -> properties.add(PROPERTY_BROADCAST)
                BluetoothGattCharacteristic.PROPERTY_READ -> properties.add(PROPERTY_READ)
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE -> properties.add(PROPERTY_WRITE_NO_RESPONSE)
                BluetoothGattCharacteristic.PROPERTY_WRITE -> properties.add(PROPERTY_WRITE)
                BluetoothGattCharacteristic.PROPERTY_NOTIFY -> properties.add(PROPERTY_NOTIFY)
                BluetoothGattCharacteristic.PROPERTY_INDICATE -> properties.add(PROPERTY_INDICATE)
                BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE -> properties.add(PROPERTY_SIGNED_WRITE)
                BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS -> properties.add(PROPERTY_EXTENDED_PROPERTIES)
            }
        }

        return properties
    }

    /**
     * Every one of the eight keys is always present, true only if the name appears in the list.
     */
    private fun propertiesToJson(properties: List<String>): JSONObject {
        val result = JSONObject()
        result.put(PROPERTY_BROADCAST, properties.contains(PROPERTY_BROADCAST))
        result.put(PROPERTY_READ, properties.contains(PROPERTY_READ))
        result.put(PROPERTY_WRITE_NO_RESPONSE, properties.contains(PROPERTY_WRITE_NO_RESPONSE))
        result.put(PROPERTY_WRITE, properties.contains(PROPERTY_WRITE))
        result.put(PROPERTY_NOTIFY, properties.contains(PROPERTY_NOTIFY))
        result.put(PROPERTY_INDICATE, properties.contains(PROPERTY_INDICATE))
        result.put(PROPERTY_SIGNED_WRITE, properties.contains(PROPERTY_SIGNED_WRITE))
        result.put(PROPERTY_EXTENDED_PROPERTIES, properties.contains(PROPERTY_EXTENDED_PROPERTIES))
        return result
    }

    /**
     * Writes use the same idle check and permission chain before writeBleCharacteristicValue runs.
     */
    private fun writeValue(params: JSONObject, callback: MacleJsCallback?) {
        if (adapterState == STATE_IDLE) {
            // 1. 初始态
            replyFail("$ACTION_CREATE_BLE_CONNECTION fail, " +
                "can not connect, because adapter state is not valid",
                callback
            )
            return
        }

        // 2.1. 已开启，同时已授权
        checkBluetoothPermission(params, callback, ACTION_WRITE_BLE_CHARACTERISTIC_VALUE) {
            p, cb -> writeBleCharacteristicValue(p, cb)
        }
    }

    /**
     * Checks run in order: required ids, connected link, discovered services, writeType, value,
     * then lookup of the service and characteristic by UUID string; the first failing check
     * replies and returns.
     */
    private fun writeBleCharacteristicValue(params: JSONObject, callback: MacleJsCallback?) {
        val deviceId: String? =
            getRequiredString(params, "deviceId", ACTION_WRITE_BLE_CHARACTERISTIC_VALUE, callback)
        if (deviceId == null) {
            return
        }
        val serviceId: String? =
            getRequiredString(params, "serviceId", ACTION_WRITE_BLE_CHARACTERISTIC_VALUE, callback)
        if (serviceId == null) {
            return
        }
        val characteristicId: String? =
            getRequiredString(params, "characteristicId", ACTION_WRITE_BLE_CHARACTERISTIC_VALUE, callback)
        if (characteristicId == null) {
            return
        }
        if (connectedGatts[deviceId] == null) {
            replyFail(
                "$ACTION_WRITE_BLE_CHARACTERISTIC_VALUE fail" +
                    ", can not writeBLECharacteristicValue for device: $deviceId" +
                    ", you need connect it first",
                callback
            )
            return
        }
        val connectStatus = connectStatus[deviceId]
        if (connectStatus == null || connectStatus != BluetoothProfile.STATE_CONNECTED) {
            replyFail(
                "$ACTION_WRITE_BLE_CHARACTERISTIC_VALUE fail, can not writeBLECharacteristicValue " +
                    "for device: $deviceId, because link state is not valid",
                callback
            )
            return
        }
        val services = discoveredServices[deviceId]
        if (services == null) {
            replyFail(
                "$ACTION_WRITE_BLE_CHARACTERISTIC_VALUE fail, can not writeBLECharacteristicValue " +
                    "for device: $deviceId service: $serviceId",
                callback
            )
            return
        }
        // Defaults to writeNoResponse when absent; e.g. "writeType": "write" later maps to
        // WRITE_TYPE_DEFAULT.
        val writeType = if (params.has("writeType")) {
            params.getString("writeType")
        } else {
            PROPERTY_WRITE_NO_RESPONSE
        }
        if (TextUtils.isEmpty(writeType)) {
            replyFail("$ACTION_WRITE_BLE_CHARACTERISTIC_VALUE fail, writeType can not be empty", callback)
            return
        }
        // Accepts a JSON array of numbers or a string; see parseValue for the byte conversion.
        val data: ByteArray? =
            parseValue(params, "value", ACTION_WRITE_BLE_CHARACTERISTIC_VALUE, callback)
        if (data == null) {
            replyFail("$ACTION_WRITE_BLE_CHARACTERISTIC_VALUE fail, data parse failed.", callback)
            return
        }
        for (gattService in services) {
            if (gattService.uuid.toString() == serviceId) {
                for (characteristic in gattService.characteristics) {
                    if (characteristic.uuid.toString() == characteristicId) {
                        val properties = characteristicProperties[deviceId + "_" + serviceId + "_" + characteristicId]
                        // Without cached properties (characteristics never queried for this
                        // service) this check is skipped and only getWriteTypeCode limits the
                        // writeType. With cached ["read", "write"], the default writeNoResponse is
                        // rejected.
                        if (properties != null) {
                            if (!properties.contains(writeType)) {
                                replyFail(
                                    "$ACTION_WRITE_BLE_CHARACTERISTIC_VALUE fail, " +
                                        "can not writeBLECharacteristicValue for device: $deviceId" +
                                        " serviceId: $serviceId characteristics: $characteristicId" +
                                        ", because specified characteristics do not support write" +
                                        " operation",
                                    callback
                                )
                                return
                            }
                        }
                        // A writeType that passes the property check can still have no write code,
                        // e.g. "notify" on a notifying characteristic ends with NOT_FOUND here.
                        val targetType = getWriteTypeCode(writeType)
                        if (targetType == NOT_FOUND) {
                            replyFail(
                                "$ACTION_WRITE_BLE_CHARACTERISTIC_VALUE fail, can not " +
                                    "writeBLECharacteristicValue for device: $deviceId " +
                                    "serviceId: $serviceId characteristics: $characteristicId, " +
                                    "because $writeType do not support",
                                callback
                            )
                            return
                        }
                        writeGattCharacteristic(characteristic, data, deviceId, targetType, callback)
                        return
                    }
                }
            }
        }
        // Reached when no discovered service or characteristic has a UUID string equal to the
        // given ids.
        replyFail(
            "$ACTION_WRITE_BLE_CHARACTERISTIC_VALUE fail, can not writeBLECharacteristicValue" +
                " for device: $deviceId" +
                " serviceId: $serviceId characteristics: $characteristicId",
            callback
        )
    }

    /**
     * Only the three writable names map to Android write types; everything else, including read or
     * notify, yields NOT_FOUND.
     */
    private fun getWriteTypeCode(writeType: String): Int {
        return when (writeType) {
            PROPERTY_WRITE -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            PROPERTY_WRITE_NO_RESPONSE -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            PROPERTY_SIGNED_WRITE -> BluetoothGattCharacteristic.WRITE_TYPE_SIGNED
            else -> NOT_FOUND
        }
    }

    private fun writeGattCharacteristic(
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        deviceId: String,
        writeType: Int,
        callback: MacleJsCallback?
    ) {
        // Type and value are set on the characteristic object from the discovered service list
        // before the write is requested.
        characteristic.writeType = writeType
        characteristic.value = data
        // writeCharacteristic returning true means the write was started; success is replied then,
        // without waiting for the remote side to confirm.
        if (connectedGatts[deviceId]?.writeCharacteristic(characteristic) == true) {
            callback?.success(JSONObject().put("errMsg", "$ACTION_WRITE_BLE_CHARACTERISTIC_VALUE: ok"))
        } else {
            replyFail("$ACTION_WRITE_BLE_CHARACTERISTIC_VALUE fail", callback)
        }
    }

    /**
     * A missing key fails with "can not be empty" and returns null. An array becomes one byte per
     * entry keeping the low 8 bits, e.g. [1, 255, 256] gives [1, -1, 0]; a string becomes its
     * UTF-8 bytes; any other type gives null.
     */
    private fun parseValue(
        params: JSONObject,
        key: String,
        action: String,
        callback: MacleJsCallback?
    ): ByteArray? {
        val value = params.opt(key)
        if (value == null) {
            replyFail("$action fail, $key can not be empty", callback)
            return null
        }
        if (value is JSONArray) {
            val result = ByteArray(value.length())
            for (i in 0 until value.length()) {
                result[i] = value.getInt(i).toByte()
            }
            return result
        }
        return if (value is String) value.toByteArray() else null
    }

    private fun getRequiredString(
        params: JSONObject,
        key: String,
        action: String,
        callback: MacleJsCallback?
    ): String? {
        // A missing key and an empty string both read as "" and fail the same way.
        val value: String = params.optString(key, "")
        if (TextUtils.isEmpty(value)) {
            replyFail("$action fail, $key can not be empty", callback)
            return null
        }
        return value
    }

    /**
     * Failures carry the reason in errMsg; with a null callback nothing is sent.
     */
    private fun replyFail(reason: String, callback: MacleJsCallback?) {
        val ret = JSONObject()
        ret.put("errMsg", reason)
        callback?.fail(ret)
    }
}
