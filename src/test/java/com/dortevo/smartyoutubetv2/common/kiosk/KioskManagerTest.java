/*
 * Checks the kiosk manager against a fake web: the base class's pages map gives a response body
 * per path, hits counts the requests per path, and load, manager, refresh, resetSingletons and
 * settle drive the manager before results are checked. The cases cover parsing the config, keeping
 * it across a broken download and a restart, caching data read from channel pages, channel cards,
 * the video and playback gates, the PIN, and the refresh and listener rules.
 */
package com.dortevo.smartyoutubetv2.common.kiosk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

import org.junit.Test;
import org.json.JSONObject;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class KioskManagerTest extends KioskTestBase {
    @Test
    public void parseReadsEveryChannelFormAndTheRules() throws Exception {
        KioskManager.Config c = KioskManager.Config.parse("{\"channels\": [\"" + UC1 + "\", \"@Handle\", \"vanity\","
                + " \"https://www.youtube.com/channel/" + UC2 + "/videos\", \"https://youtube.com/@Name?x=1\","
                + " \"https://www.youtube.com/c/Custom/videos\", \"youtube.com/user/Old\","
                + " {\"id\": \"@Obj\", \"title\": \"Obj\", \"showShorts\": false}, \"\", {\"title\": \"no id\"}],"
                + " \"blockedVideos\": [\"https://www.youtube.com/watch?v=aaaaaaaaaaa&t=1\", \"https://youtu.be/bbbbbbbbbbb\","
                + " \"ccccccccccc\", \"bad\"], \"blockedWords\": [\" Spoiler \", \"\"], \"refreshMinutes\": 1,"
                + " \"autoplayNext\": true, \"player\": {\"autoplayNext\": false, \"showChannelRow\": false,"
                + " \"quality\": \"720p\", \"speed\": 1.5, \"buttons\": [\"PLAYPAUSE\", \"unknown\"]}, \"account\": \"SIGNEDIN\"}");

        // Each channel form comes out as one config id: a UC id stays as is, a bare word gets an
        // "@", a channel URL gives its UC id, and /@, /c/ and /user/ URLs give "@name" with the
        // query and path tail dropped; the empty string and the object with no id are left out, so
        // ten entries give eight.
        assertEquals(asList(UC1, "@Handle", "@vanity", UC2, "@Name", "@Custom", "@Old", "@Obj"),
                c.channels.stream().map(ch -> ch.configId).collect(Collectors.toList()));
        // Only a UC id fills channelId at parse time; a handle's id waits for its page to be read.
        assertEquals(UC1, c.channels.get(0).channelId);
        assertNull(c.channels.get(1).channelId);
        assertEquals(Boolean.FALSE, c.channels.get(7).showShorts);
        // showShorts stays null unless the entry sets it, so leaving it out differs from false.
        assertNull(c.channels.get(0).showShorts);
        // Watch URLs with extra parameters, youtu.be links and bare 11-character ids all reduce to
        // the id; "bad" matches none of these and is dropped.
        assertEquals(Set.of("aaaaaaaaaaa", "bbbbbbbbbbb", "ccccccccccc"), c.blockedVideos);
        // Words are trimmed and lowercased, and the empty one is dropped.
        assertEquals(List.of("spoiler"), c.blockedWords);
        // A refreshMinutes of 1 is read as 5.
        assertEquals(5, c.refreshMinutes);
        // The player block's autoplayNext overrides the top-level one.
        assertFalse(c.autoplayNext);
        assertFalse(c.showChannelRow);
        assertEquals("720p", c.quality);
        assertEquals(1.5f, c.speed, 0);
        // Of the two button names only PLAYPAUSE is known, giving the single bit 8192; "unknown"
        // is skipped.
        assertEquals(8192, c.playerButtons);
        assertEquals(KioskManager.ACCOUNT_SIGNED_IN, c.account);
        // The account name matches regardless of case, and an unknown name falls back to
        // ACCOUNT_KEEP.
        assertEquals(KioskManager.ACCOUNT_KEEP, KioskManager.Config.parse("{\"account\": \"other\"}").account);
    }

    @Test
    public void storedConfigOutlivesABrokenDownloadAndLoadsWithoutNetwork() throws Exception {
        assertTrue(load("{\"channels\": [\"" + UC1 + "\"]}"));
        // A download that fails to parse returns false and leaves the last good config in place.
        assertFalse(load("{broken"));
        assertEquals(1, manager().getConfig().channels.size());

        // With no pages served and fresh singletons, the config still comes from what was stored.
        pages.clear();
        resetSingletons();
        assertEquals(UC1, manager().getConfig().channels.get(0).channelId);
    }

    @Test
    public void channelInfoIsReadFromItsPageAndKeptForAWeek() throws Exception {
        // The handle's page supplies the UC id from the canonical link, the title from og:title
        // and the icon from og:image.
        pages.put("/@handle", "<link rel=\"canonical\" href=\"https://www.youtube.com/channel/" + UC1 + "\">"
                + "<meta property=\"og:title\" content=\"Tom &amp; Jerry &amp;lt;3\">"
                + "<meta property=\"og:image\" content=\"https://img.test/a=s88-c-k\">");
        load("{\"channels\": [\"@handle\"]}");
        KioskManager.Channel channel = manager().getConfig().channels.get(0);
        assertEquals(UC1, channel.channelId);
        // Entities are decoded once: "&amp;lt;3" becomes "&lt;3", not "<3".
        assertEquals("Tom & Jerry &lt;3", channel.title);
        // The image size token s88 is rewritten to s400.
        assertEquals("https://img.test/a=s400-c-k", channel.iconUrl);

        refresh();
        // A second refresh within the week reuses the cache, so the page is requested only once.
        assertEquals(1, (int) hits.get("/@handle"));
        SharedPreferences prefs = context.getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE);
        JSONObject cache = new JSONObject(prefs.getString("channel_cache", null));
        // Backdates the handle's cache entry by eight days; commit() writes it at once, before the
        // singletons reset, so the next refresh sees it as expired and fetches the page again.
        cache.getJSONObject("@handle").put("ts", System.currentTimeMillis() - Duration.ofDays(8).toMillis());
        prefs.edit().putString("channel_cache", cache.toString()).commit();
        resetSingletons();
        refresh();
        assertEquals(2, (int) hits.get("/@handle"));
    }

    @Test
    public void channelCardsFallBackToTheConfigText() throws Exception {
        // An object entry's title and icon fill its card; a handle whose page is not served falls
        // back to its config id for both channelId and title.
        load("{\"channels\": [{\"id\": \"" + UC1 + "\", \"title\": \"One\", \"icon\": \"https://img.test/1\"}, \"@missing\"]}");
        List<Video> cards = manager().getChannelCards();
        assertEquals(UC1, cards.get(0).channelId);
        assertEquals("One", cards.get(0).title);
        assertEquals("https://img.test/1", cards.get(0).cardImageUrl);
        assertEquals("@missing", cards.get(1).channelId);
        assertEquals("@missing", cards.get(1).title);
    }

    @Test
    public void gatesBlockVideosAndPlaybackUntilBypassed() throws Exception {
        Video blocked = video("aaaaaaaaaaa", UC1, "Fine", false);
        // Before any config is loaded, the static check lets the video through.
        assertTrue(KioskManager.allows(blocked));
        load("{\"channels\": [\"" + UC1 + "\"], \"blockedVideos\": [\"aaaaaaaaaaa\"], \"blockedWords\": [\"spoiler\"],"
                + " \"showLive\": false}");
        KioskManager kiosk = manager();
        assertFalse(kiosk.isVideoAllowed(blocked));
        // Blocked: a live video while showLive is false, a title holding a blocked word in any
        // case, and a channel outside the list; a video with no channelId is not judged by channel
        // and passes.
        assertFalse(kiosk.isVideoAllowed(video("bbbbbbbbbbb", UC1, "Fine", true)));
        assertFalse(kiosk.isVideoAllowed(video("bbbbbbbbbbb", UC1, "Big SPOILER", false)));
        assertFalse(kiosk.isVideoAllowed(video("bbbbbbbbbbb", UC2, "Fine", false)));
        assertTrue(kiosk.isVideoAllowed(video("bbbbbbbbbbb", null, "Fine", false)));
        assertFalse(kiosk.isPlaybackAllowed("aaaaaaaaaaa", UC1));
        assertFalse(kiosk.isPlaybackAllowed("bbbbbbbbbbb", UC2));
        assertTrue(kiosk.isPlaybackAllowed("bbbbbbbbbbb", UC1));

        // The bypass lifts every gate, including the one for a channel outside the list.
        kiosk.setBypass(true);
        assertTrue(kiosk.isVideoAllowed(blocked));
        assertTrue(kiosk.isPlaybackAllowed("aaaaaaaaaaa", UC2));

        // After a reset the static check blocks again: the stored config persists, but the bypass
        // does not.
        resetSingletons();
        GlobalPreferences.setContext(context);
        assertFalse(KioskManager.allows(blocked));
    }

    @Test
    public void pinIsTheConfigsTrimmedAndNothingElse() throws Exception {
        // With no config loaded, no PIN is accepted, not even an empty one.
        assertFalse(manager().checkPin(""));
        load("{\"adminPin\": \"1234\"}");
        // The input is trimmed before the comparison; any other text, and null, are refused.
        assertTrue(manager().checkPin(" 1234 "));
        assertFalse(manager().checkPin("4321"));
        assertFalse(manager().checkPin(""));
        assertFalse(manager().checkPin(null));
    }

    @Test
    public void refreshIfStaleAndListeners() throws Exception {
        pages.put(CONFIG, "{\"channels\": [\"" + UC1 + "\"]}");
        KioskManager kiosk = manager();
        int[] changes = {0};
        int[] loads = {0};
        kiosk.addListener(() -> changes[0]++);
        // Before init nothing is fetched, even on a staleness check.
        kiosk.refreshIfStale();
        settle();
        assertNull(hits.get(CONFIG));

        // init fetches once, and the change listener fires once.
        kiosk.init();
        settle();
        assertEquals(1, (int) hits.get(CONFIG));
        assertEquals(1, changes[0]);
        // A load listener added after a load has already happened is called for it right away.
        kiosk.addLoadListener(() -> loads[0]++);
        settle();
        assertEquals(1, loads[0]);

        // Just after a fetch the config counts as fresh, so nothing is fetched.
        kiosk.refreshIfStale();
        settle();
        assertEquals(1, (int) hits.get(CONFIG));
        // Moving the stored last fetch time back by 61 seconds is enough to make it stale.
        context.getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_fetch_ms", kiosk.getLastFetchMs() - 61_000).commit();
        kiosk.refreshIfStale();
        settle();
        assertEquals(2, (int) hits.get(CONFIG));
        // The refetch calls the load listeners again, but the change listener stays at one because
        // the config content is unchanged.
        assertEquals(2, loads[0]);
        assertEquals(1, changes[0]);

        // Turning the bypass on counts as a change.
        kiosk.setBypass(true);
        assertEquals(2, changes[0]);
    }

    /**
     * Builds a card with only these four fields set; isUpcoming stays false.
     */
    private static Video video(String videoId, String channelId, String title, boolean isLive) {
        Video video = new Video();
        video.videoId = videoId;
        video.channelId = channelId;
        video.title = title;
        video.isLive = isLive;
        return video;
    }
}
