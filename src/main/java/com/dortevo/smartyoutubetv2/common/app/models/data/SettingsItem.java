package com.dortevo.smartyoutubetv2.common.app.models.data;

/** One entry of a settings list: a title, an icon and the action that picking it runs. */
public class SettingsItem {
    public final String title;
    public final Runnable onClick;
    public final int imageResId;

    public SettingsItem(String title, Runnable onClick, int imageResId) {
        this.title = title;
        this.onClick = onClick;
        this.imageResId = imageResId;
    }
}
