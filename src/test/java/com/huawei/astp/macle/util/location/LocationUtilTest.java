/*
 * Calls requestHighAccuracyLocation with GPS disabled and the network provider enabled and holding
 * a cached fix. The call must return TRUE, and getLastLocation must then hold that fix's latitude.
 * Fine location permission is granted first, and the wait passed in is 3000 ms.
 */
package com.huawei.astp.macle.util.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {
    /** With GPS off, the best enabled provider is the network; its cached fix is the one taken. */
    @Test
    public void highAccuracyTakesCachedFixOfTheProviderItAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(lm);
        // With GPS off, the network is the only enabled provider, so its cached fix is the one the
        // code can take.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(6.5);
        fix.setLongitude(3.4);
        shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        Boolean found = LocationUtil.INSTANCE.requestHighAccuracyLocation(activity, 3000L);

        assertEquals(Boolean.TRUE, found);
        // Compared with zero delta, so the cached fix's latitude of 6.5 must come back exactly.
        assertEquals(6.5, LocationUtil.INSTANCE.getLastLocation().getLatitude(), 0.0);
    }
}
