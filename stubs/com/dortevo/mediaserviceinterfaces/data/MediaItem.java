// Stand-in for the YouTube service library, which can't be had here: one item of a feed.
package com.dortevo.mediaserviceinterfaces.data;

public class MediaItem {
    private final String mChannelId;

    public MediaItem(String channelId) {
        mChannelId = channelId;
    }

    public String getChannelId() {
        return mChannelId;
    }
}
