/*
 * Stores a main-screen switch, on by default, and two bit masks of enabled items in one
 * preferences file.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

/** Main screen settings. The top buttons and menu items are masks of what is enabled. */
public class MainUIData extends BaseData {
    private MainUIData(Context context) {
        super(context, "main_ui_data");
    }

    public static MainUIData instance(Context context) {
        return new MainUIData(context);
    }

    public void setTopButtonDisabled(int buttons) {
        // Reads the mask, defaulting to Integer.MAX_VALUE (all 31 low bits set, all enabled), and
        // clears the given bits: disabling 4 from the default stores MAX_VALUE minus 4. Repeating
        // a call changes nothing.
        mPrefs.edit().putInt("top_buttons", mPrefs.getInt("top_buttons", Integer.MAX_VALUE) & ~buttons).apply();
    }

    public void setMenuItemDisabled(long items) {
        // Same rule with a long mask whose default, Long.MAX_VALUE, sets all 63 low bits.
        mPrefs.edit().putLong("menu_items", mPrefs.getLong("menu_items", Long.MAX_VALUE) & ~items).apply();
    }

    public boolean isChannelSearchBarEnabled() {
        return mPrefs.getBoolean("channel_search_bar_enabled", true);
    }

    public void setChannelSearchBarEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("channel_search_bar_enabled", enabled).apply();
    }
}
