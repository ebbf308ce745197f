// Replacement for FastBle (com.clj.fastble), which Maven Central does not serve: log lines.
package com.clj.fastble.utils;

import android.util.Log;

public final class BleLog {
    public static boolean isPrint = true;
    private static final String TAG = "FastBle";

    public static void i(String msg) {
        if (isPrint && msg != null) Log.i(TAG, msg);
    }

    public static void e(String msg) {
        if (isPrint && msg != null) Log.e(TAG, msg);
    }
}
