package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

/** Remote control settings: linking with phones, so that they can cast to this device. */
public class RemoteControlData extends BaseData {
    private RemoteControlData(Context context) {
        super(context, "remote_control_data");
    }

    public static RemoteControlData instance(Context context) {
        return new RemoteControlData(context);
    }

    public boolean isDeviceLinkEnabled() {
        return mPrefs.getBoolean("device_link_enabled", true);
    }

    public void enableDeviceLink(boolean enable) {
        mPrefs.edit().putBoolean("device_link_enabled", enable).apply();
    }
}
