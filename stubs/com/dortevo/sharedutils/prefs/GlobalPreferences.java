// Stand-in for the app's shared-utils library, which can't be had here: holds the app's context.
package com.dortevo.sharedutils.prefs;

import android.content.Context;

public final class GlobalPreferences {
    private static Context sContext;

    private GlobalPreferences() {
    }

    /** Handed in by the app's start. */
    public static void setContext(Context context) {
        sContext = context;
    }

    /** The app's context, or null until the start hands it in. */
    public static Context context() {
        return sContext;
    }
}
