package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Device APIs answer with the figures Robolectric's shadows give; bad input takes their refusal. */
@RunWith(RobolectricTestRunner.class)
public class DeviceApisTest {
    private final ApiHost host = Robolectric.buildActivity(ApiHost.class).setup().get();

    @Test
    public void deviceFiguresAnswer() throws Exception {
        host.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        JSONObject battery = host.call("getBatteryInfo", "{}");
        assertEquals(45, battery.getInt("level"));
        assertTrue(battery.getBoolean("isCharging"));

        Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals(0.2, host.call("getScreenBrightness", "{}").getDouble("value"), 0.001);

        assertEquals("setKeepScreenOn:ok", host.call("setKeepScreenOn", "{\"keepScreenOn\":true}").getString("errMsg"));
        assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        assertEquals("makePhoneCall:ok", host.call("makePhoneCall", "{\"phoneNumber\":\"0123\"}").getString("errMsg"));
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123", dial.getDataString());

        assertEquals("vibrateShort:ok", host.call("vibrateShort", "{}").getString("errMsg"));
        assertEquals(15, shadowOf((Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(host.call("getNetworkType", "{}").has("networkType"));
    }

    @Test
    public void wrongTypesAreRefused() throws Exception {
        JSONObject phone = host.call("makePhoneCall", "{\"phoneNumber\":5}");
        assertEquals(null, host.success);
        assertTrue(phone.getString("errMsg").startsWith("makePhoneCall:fail "));
        assertTrue(phone.getString("errMsg").endsWith(host.getString(com.huawei.astp.macle.R.string.shouldBeString)));

        JSONObject keep = host.call("setKeepScreenOn", "{}");
        assertEquals(null, host.success);
        assertTrue(keep.getString("errMsg").endsWith(host.getString(com.huawei.astp.macle.R.string.undefinedKeepScreenOn)));
        host.call("setKeepScreenOn", "{\"keepScreenOn\":\"true\"}");
        assertEquals(null, host.success);
    }
}
