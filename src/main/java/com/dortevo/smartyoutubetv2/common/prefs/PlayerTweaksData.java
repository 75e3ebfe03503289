/*
 * Keeps a player-button bit mask and two player switches in one preferences file; the mask
 * defaults to Integer.MAX_VALUE, every low bit set.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

/** Player settings beyond playback: its buttons (a mask of what is enabled), suggestions, channel row. */
public class PlayerTweaksData extends BaseData {
    private PlayerTweaksData(Context context) {
        super(context, "player_tweaks_data");
    }

    public static PlayerTweaksData instance(Context context) {
        return new PlayerTweaksData(context);
    }

    public int getPlayerButtons() {
        return mPrefs.getInt("player_buttons", Integer.MAX_VALUE);
    }

    public void setPlayerButtonEnabled(int buttons) {
        // Sets the given bits on top of the current mask; bits already set stay as they are.
        mPrefs.edit().putInt("player_buttons", getPlayerButtons() | buttons).apply();
    }

    public void setPlayerButtonDisabled(int buttons) {
        // Clears the given bits: from 8192 | 32768 = 40960, disabling 8192 leaves 32768.
        mPrefs.edit().putInt("player_buttons", getPlayerButtons() & ~buttons).apply();
    }

    public boolean isSuggestionsDisabled() {
        return mPrefs.getBoolean("suggestions_disabled", false);
    }

    public void setSuggestionsDisabled(boolean disabled) {
        mPrefs.edit().putBoolean("suggestions_disabled", disabled).apply();
    }

    public boolean isSectionPlaylistEnabled() {
        // On by default, unlike suggestions_disabled, which is a "disabled" flag that is off by
        // default.
        return mPrefs.getBoolean("section_playlist_enabled", true);
    }

    public void setSectionPlaylistEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("section_playlist_enabled", enabled).apply();
    }
}
