/*
 * Holds a password string and a long-press switch in one preferences file; objects are made anew
 * on each instance() call and share the file.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

/** General app settings: the settings screen's password and the OK button's long press. */
public class GeneralData extends BaseData {
    private GeneralData(Context context) {
        super(context, "general_data");
    }

    public static GeneralData instance(Context context) {
        return new GeneralData(context);
    }

    public String getSettingsPassword() {
        // Null means no password was ever set; the kiosk tests see the config's adminPin stored
        // here after start.
        return mPrefs.getString("settings_password", null);
    }

    public void setSettingsPassword(String password) {
        mPrefs.edit().putString("settings_password", password).apply();
    }

    public boolean isOkButtonLongPressDisabled() {
        return mPrefs.getBoolean("ok_button_long_press_disabled", false);
    }

    public void setOkButtonLongPressDisabled(boolean disabled) {
        mPrefs.edit().putBoolean("ok_button_long_press_disabled", disabled).apply();
    }
}
