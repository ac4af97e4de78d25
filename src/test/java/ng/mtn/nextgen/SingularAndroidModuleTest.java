/*
 * Calls SingularAndroidModule the way JS would, then reads back what the Singular class recorded:
 * its config and its parallel lists of event names and attribute objects.
 */
package ng.mtn.nextgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.singular.sdk.Singular;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The React Native module as JS would call it, with the Singular stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class SingularAndroidModuleTest {

    @Test
    public void configuresAndTracksEventsWithTheirAttributes() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Gives the React context a resumed current activity before the module is made.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        SingularAndroidModule module = new SingularAndroidModule(context);

        module.configureSingular("key", "secret", "user-1");
        module.setCustomUserId("user-2");
        // The map holds a string, an int, a boolean and a null, one of each value kind the
        // attributes must carry.
        module.trackEvent("purchase", JavaOnlyMap.of("item", "data", "count", 3, "gift", true, "note", null));
        module.trackEvent("open", null);

        assertEquals("key", Singular.getConfig().apiKey);
        assertEquals("user-2", Singular.getConfig().customUserId);
        // Indices are counted from the end of the lists, so events recorded earlier in the run do
        // not shift them: "purchase" is second to last and "open" is last.
        int last = Singular.getEventNames().size() - 1;
        assertEquals("purchase", Singular.getEventNames().get(last - 1));
        JSONObject attributes = Singular.getEventAttributes().get(last - 1);
        assertEquals("data", attributes.getString("item"));
        // Compared as a double with zero tolerance, so the value must be exactly 3.
        assertEquals(3.0, attributes.getDouble("count"), 0);
        assertEquals(true, attributes.getBoolean("gift"));
        // The key whose value was null is left out of the attributes.
        assertFalse(attributes.has("note"));
        assertEquals("open", Singular.getEventNames().get(last));
    }
}
