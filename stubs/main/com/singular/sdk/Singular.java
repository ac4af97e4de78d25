package com.singular.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Singular attribution SDK (not served here): it sends nothing; it keeps the
 * configuration it was started with and the events it was given, in order, so that their effect
 * can be seen.
 */
public final class Singular {
    private static SingularConfig config;
    private static final List<String> eventNames = new ArrayList<>();
    private static final List<JSONObject> eventAttributes = new ArrayList<>();

    private Singular() {
    }

    public static void init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
    }

    public static void setCustomUserId(String customUserId) {
        config.withCustomUserId(customUserId);
    }

    public static void event(String name) {
        eventJSON(name, null);
    }

    public static void eventJSON(String name, JSONObject attributes) {
        eventNames.add(name);
        eventAttributes.add(attributes);
    }

    public static SingularConfig getConfig() {
        return config;
    }

    public static List<String> getEventNames() {
        return eventNames;
    }

    public static List<JSONObject> getEventAttributes() {
        return eventAttributes;
    }
}
