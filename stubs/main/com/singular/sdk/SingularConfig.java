package com.singular.sdk;

/**
 * Stand-in for the Singular attribution SDK's configuration (the SDK is not served here):
 * it keeps the keys and the custom user id it is given.
 */
public class SingularConfig {
    public final String apiKey;
    public final String secret;
    public String customUserId;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withCustomUserId(String customUserId) {
        this.customUserId = customUserId;
        return this;
    }
}
