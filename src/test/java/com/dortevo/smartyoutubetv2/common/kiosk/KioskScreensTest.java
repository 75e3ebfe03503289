/*
 * Drives the screens end to end on Robolectric against the same fake web as the manager tests: the
 * launcher applying the config's player settings and guarding the list with the PIN, the account
 * modes, the channel screen's rows, the kiosk admin entries, and one app switch. Dialogs are
 * answered through the base class's enter, and toasts and dialog titles are read back through
 * Robolectric's shadows.
 */
package com.dortevo.smartyoutubetv2.common.kiosk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.SignInService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.LauncherActivity;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.misc.AppDataSourceManager;
import com.dortevo.smartyoutubetv2.common.prefs.DeArrowData;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class KioskScreensTest extends KioskTestBase {
    @Test
    public void startForcesTheConfigsSettingsAndOpensTheListOnlyWithThePin() throws Exception {
        pages.put(CONFIG, "{\"channels\": [\"" + UC1 + "\"], \"adminPin\": \"1234\","
                + " \"player\": {\"speed\": 8, \"quality\": \"1080p\", \"buttons\": [\"playPause\", \"next\"]}}");
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settle();
        // The config's two button names, written in a different case, set the mask to exactly 8192
        // | 32768 = 40960, replacing the all-bits default.
        assertEquals(8192 | 32768, PlayerTweaksData.instance(context).getPlayerButtons());
        // A speed of 8 is capped at 4.0.
        assertEquals(4.0f, PlayerData.instance(context).getSpeed(), 0);
        // "1080p" is stored as the spec "1920,1080,60,vp9".
        assertEquals("1920,1080,60,vp9", PlayerData.instance(context).getFormat().getVideoSpec());
        // With no autoplayNext in this config, the playback mode is stored as 1 rather than the
        // default 2.
        assertEquals(1, PlayerData.instance(context).getPlaybackMode());
        // The admin PIN is also written as the settings password.
        assertEquals("1234", GeneralData.instance(context).getSettingsPassword());

        assertEquals(activity.getString(R.string.kiosk_enter_pin),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A wrong PIN leaves the dialog showing; the right one closes it, and the list appears.
        assertTrue(enter("0000").isShowing());
        assertFalse(enter("1234").isShowing());
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Twelve entries, with the kiosk's own entries first, starting with reload.
        assertEquals(12, list.getCount());
        assertEquals(activity.getString(R.string.kiosk_reload), ((SettingsItem) list.getItemAtPosition(0)).title);
    }

    @Test
    public void accountModeRemovesAccountsOrOpensSignInOncePerRun() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignInService signIn = YouTubeServiceManager.instance().getSignInService();
        signIn.addAccount(new Account("one"));
        signIn.addAccount(new Account("two"));
        // The anonymous mode removes every existing account, here two.
        load("{\"account\": \"anonymous\"}");
        manager().applyAccountMode(activity);
        assertFalse(signIn.isSigned());

        load("{\"account\": \"signedIn\"}");
        manager().applyAccountMode(activity);
        // The second call opens no second dialog: sign-in is offered once per run.
        manager().applyAccountMode(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Typing a name into the sign-in dialog signs that account in.
        enter("kiosk");
        assertTrue(signIn.isSigned());
    }

    @Test
    public void channelScreenShowsVideosThenShortsAndDropsOnlyAFailingRow() throws Exception {
        load("{\"channels\": [\"@one\", {\"id\": \"@two\", \"showShorts\": false}]}");
        ContentService content = YouTubeServiceManager.instance().getContentService();
        for (String channel : asList("@one", "@two")) {
            // Each listed handle gets an uploads feed and a shorts feed; @three, which is not in
            // the config, gets only shorts.
            content.putFeed(channel, MediaGroup.TYPE_CHANNEL_UPLOADS, asList(new MediaItem(null), new MediaItem(UC1)));
            content.putFeed(channel, MediaGroup.TYPE_SHORTS, asList(new MediaItem(UC1)));
        }
        content.putFeed("@three", MediaGroup.TYPE_SHORTS, asList(new MediaItem(UC2)));

        // A listed channel shows uploads, then shorts; observing it also records UC1, the id its
        // feed items carry, as @one's channel id.
        assertEquals(asList(MediaGroup.TYPE_CHANNEL_UPLOADS, MediaGroup.TYPE_SHORTS), rowTypes("@one"));
        assertEquals(UC1, manager().findChannel("@one").channelId);
        // showShorts false drops the shorts row.
        assertEquals(asList(MediaGroup.TYPE_CHANNEL_UPLOADS), rowTypes("@two"));
        // A channel with no uploads feed keeps its shorts row: only the row that fails is dropped.
        assertEquals(asList(MediaGroup.TYPE_SHORTS), rowTypes("@three"));

        VideoGroup row = new VideoGroup();
        // The row's title follows the group type, shorts or videos, and the same row object can be
        // given a new title.
        KioskChannel.prepareRow(context, "@one", new MediaGroup(MediaGroup.TYPE_SHORTS, null), row);
        assertEquals(context.getString(R.string.kiosk_shorts), row.getTitle());
        KioskChannel.prepareRow(context, "@one", new MediaGroup(MediaGroup.TYPE_CHANNEL_UPLOADS, null), row);
        assertEquals(context.getString(R.string.kiosk_videos), row.getTitle());
    }

    @Test
    public void kioskEntriesReloadEditTheUrlShowStatusSignInAndOpenTheFullApp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String defaultUrl = activity.getString(R.string.kiosk_config_url);
        pages.put(CONFIG, "{\"channels\": [\"" + UC1 + "\", \"" + UC2 + "\"], \"blockedVideos\": [\"aaaaaaaaaaa\"]}");
        pages.put("/other.json", "{\"channels\": [\"" + UC1 + "\"]}");
        // The entries are reload, config URL, status, sign-in and a fifth kiosk entry, followed by
        // the seven app switches from index 5 on.
        List<SettingsItem> items = KioskAdmin.getSettingItems(activity);
        assertEquals(12, items.size());
        assertEquals(activity.getString(R.string.app_ok_long_press_disabled), items.get(5).title);

        // Reload fetches the config and reports its channel count, here 2.
        items.get(0).onClick.run();
        settle();
        assertEquals(activity.getString(R.string.kiosk_reload_done, 2), ShadowToast.getTextOfLatestToast());

        items.get(1).onClick.run();
        // The URL editor starts from the default config URL.
        assertEquals(defaultUrl, ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        // A new URL is used at once: the other file has one channel.
        enter(defaultUrl.replace(CONFIG, "/other.json"));
        settle();
        assertEquals(activity.getString(R.string.kiosk_reload_done, 1), ShadowToast.getTextOfLatestToast());
        items.get(1).onClick.run();
        // Entering an empty URL returns to the default, which again has two channels.
        enter("");
        settle();
        assertEquals(defaultUrl, manager().getConfigUrl());
        assertEquals(activity.getString(R.string.kiosk_reload_done, 2), ShadowToast.getTextOfLatestToast());

        items.get(2).onClick.run();
        // The status text gives the channel count, the blocked video count, the last fetch time,
        // the config URL and the sign-in state.
        assertEquals(activity.getString(R.string.kiosk_status_text, 2, 1,
                DateFormat.getDateTimeInstance().format(new Date(manager().getLastFetchMs())), defaultUrl, "not signed in"),
                ShadowToast.getTextOfLatestToast());

        pages.put(CONFIG, "{broken");
        // A config that fails to parse is reported as a failed reload.
        items.get(0).onClick.run();
        settle();
        assertEquals(activity.getString(R.string.kiosk_reload_failed), ShadowToast.getTextOfLatestToast());

        items.get(3).onClick.run();
        assertEquals(activity.getString(R.string.kiosk_sign_in), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The fifth entry turns the kiosk off.
        items.get(4).onClick.run();
        assertFalse(manager().isEnabled());
    }

    @Test
    public void appEntryFlipsAndStoresItsSetting() {
        // Index 5 of the app list is the DeArrow switch.
        SettingsItem deArrow = AppDataSourceManager.instance().getSettingItems(context).get(5);
        deArrow.onClick.run();
        assertTrue(DeArrowData.instance(context).isDeArrowEnabled());
        // The message joins the title and "on".
        assertEquals(deArrow.title + ": on", ShadowToast.getTextOfLatestToast());
        deArrow.onClick.run();
        assertFalse(DeArrowData.instance(context).isDeArrowEnabled());
    }

    private List<Integer> rowTypes(String channelId) {
        // Collects every emission of the channel screen and keeps the type of each emission's
        // first row, so the list shows the order in which rows appear.
        return KioskChannel.observe(context, channelId).toList().blockingGet().stream()
                .map(rows -> rows.get(0).getType()).collect(Collectors.toList());
    }
}
