/*
 * Sets a phone number in PhoneNumCache, then checks that the event handler of the current SDK
 * instance gives the expected 32-digit lowercase hex hash.
 */
package ng.mtn.nextgen.demo;

import static org.junit.Assert.assertEquals;

import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's event handler as MainApplication gives it to the SDK. */
@RunWith(RobolectricTestRunner.class)
public class MacleEventHandlerExdTest {

    @Test
    public void uidHashIsTheHexMd5OfThePhoneNumber() {
        PhoneNumCache.INSTANCE.setPhoneNumber("2348030000002");

        assertEquals("63b089a9079c482a93d3f160a5c1f020",
                SdkInstanceHolder.getCurrentInstance().getEventHandler().getUidHash());
    }
}
