/*
 * Sets the active network's transport through Robolectric shadows and checks what NetworkUtils
 * reports. A Wi-Fi transport with the internet capability reads as "WIFI" and counts as connected.
 * A cellular transport, with telephony reporting LTE, reads as "4G". READ_PHONE_STATE is granted
 * and the telephony type is set before the cellular transport is applied.
 */
package com.huawei.astp.macle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** GetNetworkTypeApi reads "WIFI" exactly and any name with a G as mobile. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance from the Robolectric application, so activeTransport and the
     * code under test share the same manager.
     */
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Replaces the capabilities of Robolectric's current active network with a single transport
     * plus the internet capability.
     */
    private void activeTransport(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void wifiAndLteAreNamed() {
        activeTransport(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("WIFI", NetworkUtils.INSTANCE.getNetworkType(app));
        assertTrue(NetworkUtils.INSTANCE.isConnected(app));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("4G", NetworkUtils.INSTANCE.getNetworkType(app));
    }
}
