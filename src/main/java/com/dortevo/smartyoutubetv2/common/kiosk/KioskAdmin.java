/*
 * Builds the kiosk section of the settings screen as a list of SettingsItem entries, each pairing
 * a title and icon with an action that runs against the shared KioskManager instance. The reload
 * entry and the config-url entry each trigger a refresh, whose callback reports either the loaded
 * channel count or a failure. The app-level entries from AppDataSourceManager follow the kiosk
 * entries.
 */
package com.dortevo.smartyoutubetv2.common.kiosk;

import android.content.Context;

import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.YTSignInPresenter;
import com.dortevo.smartyoutubetv2.common.misc.AppDataSourceManager;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The kiosk settings group: config reload, config url, status, sign in and the full-app escape hatch. */
public final class KioskAdmin {
    private KioskAdmin() {
    }

    /**
     * Returns a new list on every call: the five kiosk entries come first in a fixed order, then
     * the app-level entries.
     */
    public static List<SettingsItem> getSettingItems(Context context) {
        List<SettingsItem> items = new ArrayList<>();
        KioskManager manager = KioskManager.instance(context);

        items.add(new SettingsItem(context.getString(R.string.kiosk_reload), () -> {
            // The start message is issued before refresh begins; the callback reads getConfig()
            // only on success, to report the channel count.
            MessageHelpers.showMessage(context, R.string.kiosk_reload_started);
            manager.refresh(success -> MessageHelpers.showMessage(context, success ?
                    context.getString(R.string.kiosk_reload_done, manager.getConfig().channels.size()) :
                    context.getString(R.string.kiosk_reload_failed)));
        }, R.drawable.settings_backup));

        items.add(new SettingsItem(context.getString(R.string.kiosk_config_url_title), () ->
                SimpleEditDialog.show(context, context.getString(R.string.kiosk_config_url_title),
                        manager.getConfigUrl(), url -> {
                    // The url is stored before refresh is called, and unlike the reload entry no
                    // start message is shown.
                    manager.setConfigUrl(url);
                    manager.refresh(success -> MessageHelpers.showMessage(context, success ?
                            context.getString(R.string.kiosk_reload_done, manager.getConfig().channels.size()) :
                            context.getString(R.string.kiosk_reload_failed)));
                    return true;
                }), R.drawable.settings_cast));

        items.add(new SettingsItem(context.getString(R.string.kiosk_status), () -> {
            long ts = manager.getLastFetchMs();
            // A timestamp of zero or less is shown as a dash; otherwise it is formatted in the
            // device's default date-time style.
            String when = ts > 0 ? DateFormat.getDateTimeInstance().format(new Date(ts)) : "-";
            MessageHelpers.showLongMessage(context, context.getString(R.string.kiosk_status_text,
                    manager.getConfig().channels.size(), manager.getConfig().blockedVideos.size(), when,
                    manager.getConfigUrl(), manager.isSignedIn() ? "signed in" : "not signed in"));
        }, R.drawable.settings_about));

        items.add(new SettingsItem(context.getString(R.string.kiosk_sign_in),
                () -> YTSignInPresenter.instance(context).start(), R.drawable.settings_account));

        // Only sets the bypass flag on the manager, with no message or confirmation.
        items.add(new SettingsItem(context.getString(R.string.kiosk_full_app),
                () -> manager.setBypass(true), R.drawable.settings_main_ui));

        // Append the app-level settings entries.
        items.addAll(AppDataSourceManager.instance().getSettingItems(context));

        return items;
    }
}
