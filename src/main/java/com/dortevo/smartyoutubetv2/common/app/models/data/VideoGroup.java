package com.dortevo.smartyoutubetv2.common.app.models.data;

/** A row of videos on a screen, shown under its title. */
public class VideoGroup {
    private String mTitle;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
