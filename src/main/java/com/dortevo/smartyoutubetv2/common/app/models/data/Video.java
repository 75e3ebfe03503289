package com.dortevo.smartyoutubetv2.common.app.models.data;

/** A video card, or a channel card when only {@link #channelId} leads anywhere. */
public class Video {
    public String videoId;
    public String channelId;
    public String title;
    public String cardImageUrl;
    public String bgImageUrl;
    public boolean isLive;
    public boolean isUpcoming;
}
