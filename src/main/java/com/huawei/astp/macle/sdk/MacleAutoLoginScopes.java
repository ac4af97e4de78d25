package com.huawei.astp.macle.sdk;

import com.huawei.astp.macle.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The scopes a mini app may ask for when it logs in with the host's account.
 */
public final class MacleAutoLoginScopes {
    public static final String AUTH_BASE = "AUTH_BASE";

    public static final String AUTH_USER = "AUTH_USER";

    public static final Set<String> scopes =
        Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(AUTH_BASE, AUTH_USER)));

    private MacleAutoLoginScopes() {
    }

    public static Set<String> getScopes() {
        return scopes;
    }

    public static boolean isValidScope(String scopeId) {
        return scopes.contains(scopeId);
    }

    /**
     * The string resource naming the scope.
     */
    public static int getName(String scopeId) {
        return AUTH_USER.equals(scopeId) ? R.string.macle_auth_user_name : R.string.macle_auth_base_name;
    }

    /**
     * The string resource telling what the scope shares.
     */
    public static int getDesc(String scopeId) {
        return AUTH_USER.equals(scopeId) ? R.string.macle_auth_user_desc : R.string.macle_auth_base_desc;
    }
}
