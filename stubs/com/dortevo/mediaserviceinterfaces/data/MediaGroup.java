// Stand-in for the YouTube service library, which can't be had here: one feed, a row of items.
package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

public class MediaGroup {
    public static final int TYPE_CHANNEL_UPLOADS = 14;
    public static final int TYPE_SHORTS = 15;
    private final int mType;
    private final List<MediaItem> mMediaItems;

    public MediaGroup(int type, List<MediaItem> mediaItems) {
        mType = type;
        mMediaItems = mediaItems;
    }

    public int getType() {
        return mType;
    }

    public List<MediaItem> getMediaItems() {
        return mMediaItems;
    }
}
