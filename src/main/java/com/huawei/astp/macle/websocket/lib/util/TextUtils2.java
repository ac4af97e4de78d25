/*
 * Treats both null and zero-length character sequences as empty; whitespace counts as content.
 */
package com.huawei.astp.macle.websocket.lib.util;

public class TextUtils2 {
    public static boolean isEmpty(CharSequence str) {
        if (null == str || str.length() == 0) {
            return true;
        }
        else {
            return false;
        }
    }
}
