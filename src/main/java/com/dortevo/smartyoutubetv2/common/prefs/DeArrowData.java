/*
 * Reads and writes one on/off value, off by default, in its own preferences file. Each instance()
 * call makes a new object, but all of them share that file, so a write through one is seen by the
 * next.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

/** DeArrow settings: crowd-sourced titles and thumbnails in place of the uploader's. */
public class DeArrowData extends BaseData {
    private DeArrowData(Context context) {
        super(context, "dearrow_data");
    }

    public static DeArrowData instance(Context context) {
        return new DeArrowData(context);
    }

    public boolean isDeArrowEnabled() {
        return mPrefs.getBoolean("dearrow_enabled", false);
    }

    public void setDeArrowEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("dearrow_enabled", enabled).apply();
    }
}
