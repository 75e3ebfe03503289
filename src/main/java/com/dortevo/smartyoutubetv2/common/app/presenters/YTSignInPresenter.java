/*
 * Shows a one-field dialog and registers the trimmed text as a new account with the shared sign-in
 * service. The presenter holds only the context it was made with, and each instance() call makes a
 * new one.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

/** The sign-in screen: asks for the account's name and signs it in. */
public class YTSignInPresenter {
    private final Context mContext;

    private YTSignInPresenter(Context context) {
        mContext = context;
    }

    public static YTSignInPresenter instance(Context context) {
        return new YTSignInPresenter(context);
    }

    public void start() {
        SimpleEditDialog.show(mContext, mContext.getString(R.string.kiosk_sign_in), "", name -> {
            YouTubeServiceManager.instance().getSignInService().addAccount(new Account(name.trim()));
            // The callback returns true, so the dialog closes on any OK, an empty name included.
            return true;
        });
    }
}
