package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.exoplayer.selector.ExoFormatItem;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;

/** Playback settings: what plays after a video ends, the speed and the video format. */
public class PlayerData extends BaseData {
    private PlayerData(Context context) {
        super(context, "player_data");
    }

    public static PlayerData instance(Context context) {
        return new PlayerData(context);
    }

    public int getPlaybackMode() {
        return mPrefs.getInt("playback_mode", 2);
    }

    public void setPlaybackMode(int mode) {
        mPrefs.edit().putInt("playback_mode", mode).apply();
    }

    public float getSpeed() {
        return mPrefs.getFloat("speed", 1.0f);
    }

    public void setSpeed(float speed) {
        mPrefs.edit().putFloat("speed", speed).apply();
    }

    public FormatItem getFormat() {
        String spec = mPrefs.getString("video_format", null);
        return spec != null ? ExoFormatItem.fromVideoSpec(spec, true) : FormatItem.VIDEO_AUTO;
    }

    /** {@link FormatItem#VIDEO_AUTO} has no spec: it is stored as no format. */
    public void setFormat(FormatItem format) {
        mPrefs.edit().putString("video_format", format.getVideoSpec()).apply();
    }
}
