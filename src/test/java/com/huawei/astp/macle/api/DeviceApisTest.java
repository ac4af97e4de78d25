/*
 * Each test feeds Robolectric's shadows a device state, such as a battery broadcast, a settings
 * value, a sensor, a contacts cursor or a location provider. It then calls the matching JS API
 * through the logic layer and checks that the answer carries the same figures, or that the side
 * effect (a window flag, a dial intent, a vibration) took place. APIs that need a permission are
 * started under a callback id and their dialog is accepted. The picker's or scanner's result is
 * then delivered to the slot activity, and the reply is read with answerTo. One test draws the
 * scanner view directly, and one sends wrong-typed or missing parameters.
 */
package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.Intents;
import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.R;
import com.huawei.astp.macle.api.location.LocationSettingsApi;
import com.huawei.astp.macle.store.SdkFlowFixture;
import com.huawei.astp.macle.ui.CustomViewfinderView;
import com.huawei.astp.macle.ui.MaBaseActivity;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Device APIs through the logic layer's bridge answer with the figures Robolectric's shadows give. */
@RunWith(RobolectricTestRunner.class)
public class DeviceApisTest extends OpenedAppApiTest {
    /**
     * The opened app's activity: the shadows are set on it, and its window and started intents are
     * checked.
     */
    private MaBaseActivity slot;

    @Before
    public void setUp() throws Exception {
        slot = opened.slot;
    }

    @Test
    public void deviceFiguresAnswer() throws Exception {
        // The broadcast is sticky, so it is still held when getBatteryInfo runs after it; level 45
        // on scale 100 is answered as 45.
        slot.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        JSONObject battery = opened.call("getBatteryInfo", "{}").result;
        assertEquals(45, battery.getInt("level"));
        assertTrue(battery.getBoolean("isCharging"));

        // Brightness is stored on a 0 to 255 scale: 51 / 255 = 0.2, the value answered.
        Settings.System.putInt(slot.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals(0.2, opened.call("getScreenBrightness", "{}").result.getDouble("value"), 0.001);

        assertEquals("setKeepScreenOn:ok", opened.call("setKeepScreenOn", "{\"keepScreenOn\":true}").result.getString("errMsg"));
        // Besides the errMsg, the window's own flags are checked for FLAG_KEEP_SCREEN_ON.
        assertTrue((slot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        assertEquals("makePhoneCall:ok", opened.call("makePhoneCall", "{\"phoneNumber\":\"0123\"}").result.getString("errMsg"));
        Intent dial = shadowOf(slot).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes into a tel: URI on an ACTION_DIAL intent, which opens the dialer without
        // placing the call.
        assertEquals("tel:0123", dial.getDataString());

        assertEquals("vibrateShort:ok", opened.call("vibrateShort", "{}").result.getString("errMsg"));
        // The shadow vibrator keeps the last duration: 15 ms for the short vibration, then 400 ms
        // for the long one.
        assertEquals(15, shadowOf((Vibrator) slot.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("vibrateLong:ok", opened.call("vibrateLong", "{}").result.getString("errMsg"));
        assertEquals(400, shadowOf((Vibrator) slot.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // WRITE_SETTINGS is granted and automatic mode is set first, so the test can see
        // setScreenBrightness switch the mode to manual. The stored value is 0.6 × 255 = 153.
        shadowOf(slot.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Settings.System.putInt(slot.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        assertEquals("setScreenBrightness:ok", opened.call("setScreenBrightness", "{\"value\":0.6}").result.getString("errMsg"));
        assertEquals(153, Settings.System.getInt(slot.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(slot.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));

        // The safe area's height must equal bottom minus top, and its width must be positive;
        // getNetworkType is only checked for a networkType key.
        JSONObject safeArea = opened.call("getSafeArea", "{}").result;
        assertEquals(safeArea.getInt("bottom") - safeArea.getInt("top"), safeArea.getInt("height"));
        assertTrue(safeArea.getInt("width") > 0);
        assertTrue(opened.call("getNetworkType", "{}").result.has("networkType"));

        JSONObject system = opened.call("getSystemInfo", "{}").result;
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, system.getString("system"));
        // pixelRatio is densityDpi over the 160 dpi baseline, for example 1.0 at 160 dpi and 2.0
        // at 320.
        assertEquals(slot.getResources().getDisplayMetrics().densityDpi / 160f, system.getDouble("pixelRatio"), 0.001);

        SensorManager sensors = (SensorManager) slot.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager has no gyroscope until one is added here; without it
        // startGyroscope fails, as wrongTypesAreRefused shows.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        assertEquals("startGyroscope:ok", opened.call("startGyroscope", "{\"interval\":\"game\"}").result.getString("errMsg"));
        // One event with values 1, 2 and 3 is sent. It reaches the logic layer as an
        // ON_GYROSCOPE_CHANGE script, which waitFor polls the bridge log for, and its JSON carries
        // x as 1.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[] {1f, 2f, 3f}).setTimestamp(1).build());
        SdkFlowFixture.waitFor(() -> !OpenedMiniApp.scripts("'ON_GYROSCOPE_CHANGE'").isEmpty());
        assertTrue(OpenedMiniApp.scripts("'ON_GYROSCOPE_CHANGE'").get(0).contains("\"x\":1"));
        assertEquals("stopGyroscope:ok", opened.call("stopGyroscope", "{}").result.getString("errMsg"));

        // chooseContact and scanCode: their scope, the permission, the picker's or scanner's result.
        shadowOf(slot.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        // The contact's data URI that the picker returns. The cursor set on it answers
        // DISPLAY_NAME from column 0 and the number from any other column.
        Uri contact = Uri.parse("content://com.android.contacts/data/phones/1");
        shadowOf(slot.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override public int getColumnIndex(String column) { return column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? 0 : 1; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return column == 0 ? "Ama" : "+233 20-123"; }
            @Override public void close() { }
        });
        invoke("chooseContact", "{}", 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        // The picker itself is not run: the intent it would start is taken and answered with
        // RESULT_OK and the contact URI as data.
        shadowOf(slot).receiveResult(shadowOf(slot).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(contact));
        JSONObject picked = OpenedMiniApp.answerTo(2).result;
        assertEquals("Ama", picked.getString("displayName"));
        // The number +233 20-123 is answered as 23320123, with the plus sign, space and hyphen
        // removed.
        assertEquals("23320123", picked.getString("phoneNumber"));

        invoke("scanCode", "{\"scanType\":[\"qrCode\"]}", 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        // The scanner's result comes back as the zxing Intents.Scan extras for text and format,
        // which the answer passes on as result and scanType.
        shadowOf(slot).receiveResult(shadowOf(slot).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "hello").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        JSONObject scanned = OpenedMiniApp.answerTo(3).result;
        assertEquals("hello", scanned.getString("result"));
        assertEquals("QR_CODE", scanned.getString("scanType"));

        // getLocation is the settings variant: the scope, the permission, GPS on, then a fix.
        assertTrue(slot.getMaApp().getEngine().getApi().getApisByName().get("getLocation") instanceof LocationSettingsApi);
        shadowOf(slot.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) slot.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled here, unlike in wrongTypesAreRefused where it is off and a
        // settings dialog appears.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        invoke("getLocation", "{}", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(5.5);
        fix.setLongitude(-0.25);
        // The simulated fix completes the pending call; latitude 5.5 is answered as the string
        // 5.500000, with six decimal places.
        shadowOf(locations).simulateLocation(fix);
        JSONObject located = OpenedMiniApp.answerTo(1).result;
        assertEquals("5.500000", located.getString("latitude"));
        assertEquals("location", located.getString("locationOrigin"));
    }

    @Test
    public void theScannerViewKeepsTheResultPointsItDraws() throws Exception {
        // These fields are private to ViewfinderView, so reflection sets a 100 by 100 frame and
        // preview size before the draw below.
        CustomViewfinderView view = new CustomViewfinderView(slot, null);
        viewfinderField("framingRect").set(view, new Rect(0, 0, 100, 100));
        viewfinderField("previewSize").set(view, new Size(100, 100));
        view.addPossibleResultPoint(new ResultPoint(10, 10));

        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        // After one draw, the point added before it is held in lastPossibleResultPoints, so the
        // list's size is 1.
        assertEquals(1, ((List<?>) viewfinderField("lastPossibleResultPoints").get(view)).size());
    }

    /**
     * Looks the field up on ViewfinderView, because getDeclaredField does not search superclasses;
     * setAccessible lets the test read and write it on the CustomViewfinderView instance.
     */
    private static Field viewfinderField(String name) throws Exception {
        Field field = ViewfinderView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void wrongTypesAreRefused() throws Exception {
        OpenedMiniApp.Answer phone = opened.call("makePhoneCall", "{\"phoneNumber\":5}");
        assertTrue(phone.fail);
        assertTrue(phone.result.getString("errMsg").startsWith("makePhoneCall:fail "));
        // Messages are compared with the string resources, so the test follows whatever text they
        // hold.
        assertTrue(phone.result.getString("errMsg").endsWith(slot.getString(R.string.shouldBeString)));

        OpenedMiniApp.Answer keep = opened.call("setKeepScreenOn", "{}");
        assertTrue(keep.fail);
        assertTrue(keep.result.getString("errMsg").endsWith(slot.getString(R.string.undefinedKeepScreenOn)));
        // The string "true" is refused as well, so keepScreenOn must be a JSON boolean.
        assertTrue(opened.call("setKeepScreenOn", "{\"keepScreenOn\":\"true\"}").fail);
        // 0.6 was accepted in deviceFiguresAnswer; 2 is refused with valueInvalid.
        assertEquals("setScreenBrightness:fail " + slot.getString(R.string.valueInvalid), error("setScreenBrightness", "{\"value\":2}"));
        assertTrue(opened.call("startGyroscope", "{\"interval\":\"fast\"}").result.getString("errMsg")
                .endsWith(slot.getString(R.string.gyroscopeParameterError)));
        // No gyroscope on this device.
        assertEquals("startGyroscope:fail", error("startGyroscope", "{\"interval\":\"game\"}"));
        // stopGyroscope with no sensor started answers its own not-enabled message.
        assertEquals("stopGyroscope:fail " + slot.getString(R.string.gyroscopeSensorHaveNotEnabled),
                opened.call("stopGyroscope", "{}").result.getString("errMsg"));

        // GPS off: the settings dialog, cancelled.
        ((LocationManager) slot.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabledForUser(false, android.os.Process.myUserHandle());
        // Both location and the GPS provider are turned off, so getLocation shows a settings
        // dialog after the permission dialog.
        shadowOf((LocationManager) slot.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(slot.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        invoke("getLocation", "{}", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        // Idling the main looper runs the posted work that shows the settings dialog; the idle
        // after the click runs the work that answers the call.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("getLocation fail, location setting fail", OpenedMiniApp.answerTo(1).result.getString("errMsg"));
        // The settings dialog closed with back answers as its cancel button does.
        invoke("getLocation", "{}", 5);
        // cancel() is what a back press does to a cancelable dialog, and the reply is the same
        // failure the negative button gives.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("getLocation fail, location setting fail", OpenedMiniApp.answerTo(5).result.getString("errMsg"));
    }
}
