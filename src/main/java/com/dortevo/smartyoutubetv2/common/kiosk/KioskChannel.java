package com.dortevo.smartyoutubetv2.common.kiosk;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;

/** Builds the videos+shorts presenter list for one locked channel screen. */
public final class KioskChannel {
    private static final String TAG = "KioskChannel";

    private KioskChannel() {
    }

    /** Videos row first, shorts row second — shown only when the channel has Shorts enabled. */
    public static Observable<List<MediaGroup>> observe(Context context, String channelId) {
        KioskManager manager = KioskManager.instance(context);
        ContentService contentService = YouTubeServiceManager.instance().getContentService();
        // Fault-tolerant per row: a single broken Shorts (or Videos) API call must still show the
        // other feed instead of wiping the whole screen.
        Observable<List<MediaGroup>> videos = contentService.getChannelVideosObserve(channelId)
                .map(group -> learn(manager, channelId, group))
                .onErrorResumeNext(e -> {
                    Log.e(TAG, "Videos row error: %s", e.getMessage());
                    // Completing empty drops only this row; the error is logged and never reaches
                    // the subscriber.
                    return Observable.empty();
                });

        // With Shorts off, the shorts feed is never requested, so the screen gets a single row.
        if (!manager.isShortsEnabled(channelId)) {
            return videos;
        }

        Observable<List<MediaGroup>> shorts = contentService.getChannelShortsObserve(channelId)
                .map(group -> learn(manager, channelId, group))
                .onErrorResumeNext(e -> {
                    Log.e(TAG, "Shorts row error: %s", e.getMessage());
                    return Observable.empty();
                });

        // concatArrayEager: the two feeds load in parallel while the list is emitted videos-first,
        // not whichever feed answers first.
        return Observable.concatArrayEager(videos, shorts);
    }

    /**
     * Records the first item channel id found in the feed against the requested channelId; later
     * items are not checked. A null item list learns nothing, but the group is still returned.
     */
    private static List<MediaGroup> learn(KioskManager manager, String channelId, MediaGroup group) {
        if (group.getMediaItems() != null) {
            for (MediaItem item : group.getMediaItems()) {
                if (item != null && item.getChannelId() != null) {
                    manager.learnChannelId(channelId, item.getChannelId());
                    break;
                }
            }
        }
        // Each emitted group becomes a one-element list, so it forms exactly one row.
        return Collections.singletonList(group);
    }

    /** Labels the row as videos or shorts. */
    public static void prepareRow(Context context, String channelId, MediaGroup group, VideoGroup videoGroup) {
        // Does nothing when kiosk mode is off or either group is missing, leaving the existing
        // title.
        if (!KioskManager.instance(context).isEnabled() || group == null || videoGroup == null) {
            return;
        }
        boolean isShorts = group.getType() == MediaGroup.TYPE_SHORTS;
        // Any other type is labelled as videos.
        videoGroup.setTitle(context.getString(isShorts ? R.string.kiosk_shorts : R.string.kiosk_videos));
    }
}
