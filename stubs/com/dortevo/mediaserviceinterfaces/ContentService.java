// Stand-in for the YouTube service library: YouTube can't be reached here, so this serves the
// channel feeds put into it. A channel with no such feed fails, as a broken API call does.
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentService {
    private final Map<String, MediaGroup> mFeeds = new ConcurrentHashMap<>();

    /** Serves the items as a channel's feed of the given type (uploads or shorts). */
    public void putFeed(String channelId, int type, List<MediaItem> items) {
        mFeeds.put(type + ":" + channelId, new MediaGroup(type, items));
    }

    public Observable<MediaGroup> getChannelVideosObserve(String channelId) {
        return observe(channelId, MediaGroup.TYPE_CHANNEL_UPLOADS);
    }

    public Observable<MediaGroup> getChannelShortsObserve(String channelId) {
        return observe(channelId, MediaGroup.TYPE_SHORTS);
    }

    private Observable<MediaGroup> observe(String channelId, int type) {
        return Observable.fromCallable(() -> {
            MediaGroup group = mFeeds.get(type + ":" + channelId);
            if (group == null) {
                throw new IOException("No feed of type " + type + " for " + channelId);
            }
            return group;
        }).subscribeOn(Schedulers.io());
    }
}
