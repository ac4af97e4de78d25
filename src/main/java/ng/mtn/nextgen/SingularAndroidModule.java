/*
 * Bridges JavaScript calls from React Native to the Singular SDK on Android. configureSingular has
 * to run first, with an Activity attached: it builds a SingularConfig, initializes the SDK and
 * keeps the config in a field. setCustomUserId checks that field and only logs an error while it
 * is still null. trackEvent copies string, number and boolean attributes into a JSONObject and
 * sends a JSON event, or sends a plain event when no map is given.
 */
package ng.mtn.nextgen;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularAndroidModule extends ReactContextBaseJavaModule {
  private static final String TAG = "SingularAndroidModule";

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Stays null until configureSingular succeeds, and setCustomUserId treats null as "SDK not
   * initialized".
   */
  private SingularConfig config;

  public SingularAndroidModule(ReactApplicationContext reactContext) {
    super(reactContext);
    Log.d("SingularAndroidModule", "SingularAndroidModule initialized");
  }
  @Override
  public String getName() {
    // JavaScript looks up this module under this exact name.
    return "SingularAndroidModule";
  }
  @ReactMethod
  public void configureSingular(String apiKey, String secret, String customUserId) {
    // Singular.init needs the current Activity, so with none attached the SDK is not started and
    // config stays null.
    Activity currentActivity = getCurrentActivity();
    if (currentActivity != null) {
      Log.d("SingularAndroidModule", "Configuring Singular with apiKey: " + apiKey + ", customUserId: " + customUserId);

      SingularConfig singularConfig = new SingularConfig(apiKey, secret);
      // A null or empty ID is never passed, so init then runs without any custom user ID.
      if (customUserId != null && !customUserId.isEmpty())
        singularConfig.withCustomUserId(customUserId);
      Singular.init(currentActivity, singularConfig);
      this.config = singularConfig;
      Log.d("SingularAndroidModule", "Singular SDK initialized successfully");
    } else {
      Log.e("SingularAndroidModule", "Failed to configure Singular: currentActivity is null");
    }
  }
  @ReactMethod
  public void requestTrackingAuthorization(Promise promise) {
    Log.d("SingularAndroidModule", "requestTrackingAuthorization called");
    // Always resolves with the same string, with no prompt and no SDK call.
    promise.resolve("supported");
  }
  @ReactMethod
  public void setCustomUserId(String customUserId) {
    Log.d("SingularAndroidModule", "setCustomUserId called with customUserId: " + customUserId);
    if (this.config != null) {
      // Updates both the stored config and the running SDK, so later events carry the new ID.
      this.config.withCustomUserId(customUserId);
      Singular.setCustomUserId(customUserId);
      Log.d("SingularAndroidModule", "Custom user ID set successfully");
    } else {
      Log.e("SingularAndroidModule", "Failed to set custom user ID: Singular SDK is not initialized");
    }
  }
  @ReactMethod
  public void trackEvent(String eventName, ReadableMap attributes) {
    Log.d("SingularAndroidModule", "trackEvent called with eventName: " + eventName);
    if (attributes != null) {
      JSONObject jsonObject = new JSONObject();
      try {
        ReadableMapKeySetIterator iterator = attributes.keySetIterator();
        while (iterator.hasNextKey()) {
          String key = iterator.nextKey();
          switch (attributes.getType(key)) {
            case String:
              jsonObject.put(key, attributes.getString(key));
              break;
            case Number:
              // Every JavaScript number arrives as a double, so a value of 5 is stored as 5.0.
              jsonObject.put(key, attributes.getDouble(key));
              break;
            case Boolean:
              jsonObject.put(key, attributes.getBoolean(key));
              break;
            // Arrays, nested maps and null values land here and are left out of the event.
            default:
              Log.w("SingularAndroidModule", "Unsupported attribute type for key: " + key);
              // Skip the key; it was not added to the JSON object
              continue;
          }
          Log.d("SingularAndroidModule", "Added attribute to JSON: " + key + " = " + jsonObject.get(key));
        }
      } catch (JSONException e) {
        Log.e("SingularAndroidModule", "Error creating JSON object from attributes", e);
      }
      Singular.eventJSON(eventName, jsonObject);
      Log.d("SingularAndroidModule", "Event tracked with attributes: " + jsonObject.toString());
    } else {
      Singular.event(eventName);
      Log.d("SingularAndroidModule", "Event tracked without attributes");
    }
  }
}
