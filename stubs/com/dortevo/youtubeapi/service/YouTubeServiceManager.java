// Stand-in for the YouTube service library, which can't be had here: hands out the content and
// sign-in stand-ins.
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.SignInService;

public class YouTubeServiceManager {
    private static YouTubeServiceManager sInstance;
    private final ContentService mContentService = new ContentService();
    private final SignInService mSignInService = new SignInService();

    public static YouTubeServiceManager instance() {
        if (sInstance == null) {
            sInstance = new YouTubeServiceManager();
        }
        return sInstance;
    }

    public ContentService getContentService() {
        return mContentService;
    }

    public SignInService getSignInService() {
        return mSignInService;
    }
}
