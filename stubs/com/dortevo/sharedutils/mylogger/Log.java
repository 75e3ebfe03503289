// Stand-in for the app's shared-utils library, which can't be had here: logs through android.util.Log.
package com.dortevo.sharedutils.mylogger;

public final class Log {
    private Log() {
    }

    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, String.format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, String.format(format, args));
    }
}
