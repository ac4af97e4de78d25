/*
 * Runs BluetoothManager commands for the opened sample app against Robolectric's shadows of the
 * adapter, LE scanner, remote device and GATT. Setup grants the runtime permissions, turns on the
 * Bluetooth and LE features, enables the adapter and records ALLOW for the bluetooth and location
 * scopes, so commands get past those checks. send() dispatches a command and keeps whichever
 * answer comes; call() waits for it and returns its errMsg. The test fires the GATT callbacks by
 * hand to play the remote device.
 */
package com.huawei.astp.macle.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.engine.MiniAppEngine;
import com.huawei.astp.macle.sdk.AuthResult;
import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.store.SdkFlowFixture;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Bluetooth low energy commands of a mini app, against Robolectric's adapter, scanner and GATT. */
public class BluetoothManagerTest extends OpenedMiniAppBase {
    /**
     * The device address and the two UUIDs are used as given; the service and characteristic built
     * below carry these UUIDs.
     */
    private static final String DEVICE = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");

    private BluetoothManager bluetooth;
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        shadowOf(opened.slot.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(opened.slot.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(opened.slot.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        MiniAppEngine engine = opened.slot.getMaApp().getEngine();
        // Recording ALLOW for both scopes takes the place of the user's consent, so no prompt is
        // needed.
        engine.getPermissionManager().registerScopeResult("scope.bluetooth", AuthResult.ALLOW);
        engine.getPermissionManager().registerScopeResult("scope.location", AuthResult.ALLOW);
        bluetooth = new BluetoothManager(engine);
    }

    /** Sends a command; its answer lands in the returned slot when it comes. */
    private JSONObject[] send(String command, JSONObject params) {
        // Success and failure both fill the slot. A caller reads it only after waiting, or after
        // firing the event that completes the command.
        JSONObject[] answer = new JSONObject[1];
        bluetooth.dispatch(opened.slot, command, params.toString(), new MacleJsCallback() {
            @Override public void success(JSONObject outputParams) { answer[0] = outputParams; }
            @Override public void fail(JSONObject outputParams) { answer[0] = outputParams; }
        });
        return answer;
    }

    /** Runs a command and gives its errMsg. */
    private String call(String command, JSONObject params) throws Exception {
        JSONObject[] answer = send(command, params);
        // Waits until either callback has filled the slot.
        SdkFlowFixture.waitFor(() -> answer[0] != null);
        return answer[0].getString("errMsg");
    }

    @Test
    public void discoveryConnectionsAndWritesReportWhatTheStackDid() throws Exception {
        assertEquals("openBluetoothAdapter: ok", call("openBluetoothAdapter", new JSONObject()));
        // A services filter given as 180d is refused. Discovery without a filter registers exactly
        // one scan callback, and closing the adapter unregisters it.
        assertTrue(call("startBluetoothDevicesDiscovery", new JSONObject().put("services", "180d")).contains("fail"));
        assertEquals("startBluetoothDevicesDiscovery: ok", call("startBluetoothDevicesDiscovery", new JSONObject()));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertEquals("closeBluetoothAdapter: ok", call("closeBluetoothAdapter", new JSONObject()));
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // A connection that times out is closed, and a later one opens its own GATT.
        call("openBluetoothAdapter", new JSONObject());
        // No state change is fired for this attempt, so with a timeout of 1 it ends in "time out".
        assertTrue(call("createBLEConnection", new JSONObject().put("deviceId", DEVICE).put("timeout", 1)).contains("time out"));
        // Each connection attempt opens a new GATT on the remote device in order: index 0 timed
        // out, 1 is the live link and 2 the one that drops.
        BluetoothGatt timedOut = shadowOf(adapter.getRemoteDevice(DEVICE)).getBluetoothGatts().get(0);
        assertTrue(shadowOf(timedOut).isClosed());

        // send, not call, because the answer only comes once the state change below is fired.
        JSONObject[] connected = send("createBLEConnection", new JSONObject().put("deviceId", DEVICE));
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(DEVICE)).getBluetoothGatts().get(1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service with its one writable characteristic gives the later write a target.
        shadowOf(gatt).addDiscoverableService(service);
        // Firing STATE_CONNECTED plays the device accepting, and the answer is read right after
        // without waiting.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("createBLEConnection: ok", connected[0].getString("errMsg"));

        // A write the stack refuses is a failure.
        shadowOf(gatt).setWriteCharacteristicResult(201);
        // The write names the device, service and characteristic set up above, with the value
        // given as the string 0102.
        JSONObject write = new JSONObject().put("deviceId", DEVICE).put("serviceId", SERVICE.toString())
                .put("characteristicId", CHARACTERISTIC.toString()).put("writeType", "write").put("value", "0102");
        assertTrue(call("writeBLECharacteristicValue", write).contains("fail"));

        // Closing the connection closes that device's GATT.
        assertEquals("closeBLEConnection: ok", call("closeBLEConnection", new JSONObject().put("deviceId", DEVICE)));
        assertTrue(shadowOf(gatt).isClosed());

        // A link the device drops is closed too.
        send("createBLEConnection", new JSONObject().put("deviceId", DEVICE));
        BluetoothGatt dropped = shadowOf(adapter.getRemoteDevice(DEVICE)).getBluetoothGatts().get(2);
        // Connected, then disconnected by the device: the manager closes that GATT on the
        // disconnect alone.
        shadowOf(dropped).getGattCallback().onConnectionStateChange(dropped, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(dropped).getGattCallback().onConnectionStateChange(dropped, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(dropped).isClosed());
    }
}
