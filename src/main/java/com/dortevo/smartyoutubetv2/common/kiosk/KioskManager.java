/*
 * Loads a remotely hosted JSON config, keeps it in memory, and applies its channel, video, word,
 * PIN, player and account rules. A single shared instance loads the last cached config and channel
 * cache at construction, so filtering works before any network call. init() forces the app
 * preferences from the config and starts a refresh loop: a background thread downloads the config,
 * fills in missing channel ids, titles and icons from cached or scraped channel pages, and then
 * posts back to the main thread. There it re-applies preferences, notifies change listeners, runs
 * load listeners and schedules the next refresh. UI code asks the filter methods whether a
 * channel, video or playback is allowed.
 */
package com.dortevo.smartyoutubetv2.common.kiosk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortevo.mediaserviceinterfaces.SignInService;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.YTSignInPresenter;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.ExoFormatItem;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;
import com.dortevo.smartyoutubetv2.common.prefs.DeArrowData;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;
import com.dortevo.smartyoutubetv2.common.prefs.RemoteControlData;
import com.dortevo.smartyoutubetv2.common.prefs.SearchData;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kiosk mode controller.
 * <p>
 * The mode is enabled at BUILD time: set the default {@code kiosk_config_url} resource to a URL
 * hosting a JSON config. Everything else is driven by that config:
 * allowed channels, hidden shorts/videos, blocked words, and the exit PIN.
 * A master PIN can be set in {@code kiosk_master_pin}.
 */
public final class KioskManager {
    private static final String TAG = KioskManager.class.getSimpleName();
    /**
     * Private preference file that holds the config URL override, the last fetched raw config
     * JSON, the scraped channel info cache and the time of the last successful fetch.
     */
    private static final String PREFS = "kiosk_prefs";
    private static final String KEY_CONFIG_URL = "config_url";
    private static final String KEY_CONFIG_JSON = "config_json";
    private static final String KEY_CHANNEL_CACHE = "channel_cache";
    private static final String KEY_LAST_FETCH = "last_fetch_ms";
    // Fetched channel info is renewed after this age.
    private static final long CHANNEL_INFO_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000; // 1 week

    public static final int SECTION_CHANNELS = 90;
    public static final int SECTION_PARENTS = 91;

    // Account mode: keep the current accounts,
    // remove all accounts,
    // or open the sign-in screen when not signed in.
    public static final String ACCOUNT_KEEP = "keep";
    public static final String ACCOUNT_ANONYMOUS = "anonymous";
    public static final String ACCOUNT_SIGNED_IN = "signedIn";

    // playPause, previous, next, quality, subtitles
    private static final int DEFAULT_PLAYER_BUTTONS = 237824;

    /**
     * Scraped from channel page HTML. Each pattern only matches these exact attribute orders and
     * double quotes, and group 1 is the captured value.
     */
    private static final Pattern OG_TITLE = Pattern.compile("<meta property=\"og:title\" content=\"([^\"]*)\"");
    private static final Pattern OG_IMAGE = Pattern.compile("<meta property=\"og:image\" content=\"([^\"]*)\"");
    private static final Pattern CANONICAL = Pattern.compile("<link rel=\"canonical\" href=\"https://www\\.youtube\\.com/channel/(UC[\\w-]{22})\"");
    /**
     * A UC id is "UC" followed by exactly 22 word characters or dashes, 24 characters in all.
     */
    private static final Pattern UC_ID = Pattern.compile("^UC[\\w-]{22}$");

    /**
     * Maps button names, as written in the config's player.buttons array, to bit masks that are
     * ORed together in Config.parse.
     */
    private static final Object[][] PLAYER_BUTTONS = {
            {"playPause", 8192}, {"previous", 65536}, {"next", 32768}, {"quality", 131072},
            {"subtitles", 256}, {"speed", 32}, {"repeat", 16384}, {"zoom", 1},
            {"seekInterval", 1048576}, {"soundOff", 33554432}, {"screenDimming", 16777216},
            {"rotate", 8388608}, {"flip", 134217728}, {"stats", 64}
    };

    /** Normalized config held in memory. */
    public static class Config {
        public final List<Channel> channels = new ArrayList<>();
        public final Set<String> blockedVideos = new HashSet<>();
        public final List<String> blockedWords = new ArrayList<>();
        public boolean showShorts = true;
        public boolean showLive = true;
        public int refreshMinutes = 60;
        public String adminPin;
        public String title;
        public boolean autoplayNext = false;
        public boolean showChannelRow = true;
        public String quality;
        public float speed = -1;
        public int playerButtons = DEFAULT_PLAYER_BUTTONS;
        public String account = ACCOUNT_KEEP;

        /**
         * Holds the defaults above. It is used when there is no cached config and when the cached
         * one fails to parse.
         */
        static Config empty() {
            return new Config();
        }

        /**
         * Throws only if the top level is not a JSON object. Bad entries inside the arrays are
         * skipped one by one, and missing keys keep the defaults.
         */
        static Config parse(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            Config c = new Config();

            JSONArray channels = o.optJSONArray("channels");
            if (channels != null) {
                for (int i = 0; i < channels.length(); i++) {
                    // Entries may be plain strings or objects with id, title, icon and showShorts.
                    // Any other value is turned into text with String.valueOf.
                    Object item = channels.get(i);
                    String id;
                    String title = null;
                    String icon = null;
                    Boolean showShorts = null;
                    if (item instanceof JSONObject) {
                        JSONObject ch = (JSONObject) item;
                        id = ch.optString("id", null);
                        title = emptyToNull(ch.optString("title", null));
                        icon = emptyToNull(ch.optString("icon", null));
                        if (ch.has("showShorts")) {
                            showShorts = ch.optBoolean("showShorts", true);
                        }
                    } else {
                        id = String.valueOf(item);
                    }
                    // Entries that normalize to null, for example blank text, are dropped without
                    // error.
                    String configId = normalizeChannelId(id);
                    if (configId == null) {
                        continue;
                    }
                    // Only a config id that is already a UC id is used as channelId. Handles stay
                    // without one until resolveChannels or learnChannelId fills it in.
                    String channelId = isChannelId(configId) ? configId : null;
                    Channel channel = new Channel(configId, channelId, title, icon);
                    channel.showShorts = showShorts;
                    c.channels.add(channel);
                }
            }

            JSONArray blocked = o.optJSONArray("blockedVideos");
            if (blocked != null) {
                for (int i = 0; i < blocked.length(); i++) {
                    // Accepts full watch, youtu.be, shorts, embed or live URLs as well as bare
                    // 11-character ids. Anything else is ignored.
                    String videoId = extractVideoId(blocked.optString(i, null));
                    if (videoId != null) {
                        c.blockedVideos.add(videoId);
                    }
                }
            }

            JSONArray words = o.optJSONArray("blockedWords");
            if (words != null) {
                for (int i = 0; i < words.length(); i++) {
                    String word = emptyToNull(words.optString(i, null));
                    if (word != null) {
                        // Stored lowercased so that hasBlockedWord can match them
                        // case-insensitively against a lowercased title.
                        c.blockedWords.add(word.toLowerCase());
                    }
                }
            }

            c.showShorts = o.optBoolean("showShorts", true);
            c.showLive = o.optBoolean("showLive", true);
            // The refresh interval has a floor of 5 minutes, so a config value of 1 or 0 becomes
            // 5.
            c.refreshMinutes = Math.max(5, o.optInt("refreshMinutes", 60));
            c.adminPin = emptyToNull(o.optString("adminPin", null));
            c.title = emptyToNull(o.optString("title", null));
            c.autoplayNext = o.optBoolean("autoplayNext", false);

            JSONObject player = o.optJSONObject("player");
            if (player != null) {
                // The player object's autoplayNext wins over the top-level one, and the top-level
                // value is the fallback when the player object lacks the key.
                c.autoplayNext = player.optBoolean("autoplayNext", c.autoplayNext);
                c.showChannelRow = player.optBoolean("showChannelRow", true);
                c.quality = emptyToNull(player.optString("quality", null));
                // A value of -1 means no speed is set. applyConfigPrefs only uses speeds above
                // zero.
                c.speed = (float) player.optDouble("speed", -1);
                JSONArray buttons = player.optJSONArray("buttons");
                if (buttons != null) {
                    int mask = 0;
                    for (int i = 0; i < buttons.length(); i++) {
                        // Names match case-insensitively and unknown names add nothing. For
                        // example, ["next","QUALITY"] gives 32768 | 131072 = 163840, and an empty
                        // array gives mask 0, meaning no buttons.
                        String name = buttons.optString(i, "");
                        for (Object[] pair : PLAYER_BUTTONS) {
                            if (((String) pair[0]).equalsIgnoreCase(name)) {
                                mask |= (Integer) pair[1];
                            }
                        }
                    }
                    c.playerButtons = mask;
                }
            }

            // Any value other than signedIn or anonymous, including a missing key, leaves the
            // account mode at keep.
            String account = emptyToNull(o.optString("account", null));
            if (ACCOUNT_SIGNED_IN.equalsIgnoreCase(account)) {
                c.account = ACCOUNT_SIGNED_IN;
            } else if (ACCOUNT_ANONYMOUS.equalsIgnoreCase(account)) {
                c.account = ACCOUNT_ANONYMOUS;
            }

            return c;
        }
    }

    /** A channel entry from the config. {@code channelId} (UC...) is used for browsing/filtering. */
    public static class Channel {
        /**
         * configId never changes. The three volatile fields below may be filled in later by the
         * refresh thread or learnChannelId while the main thread reads them.
         */
        public final String configId;  // as written in the config: UC id, @handle or vanity name
        public volatile String channelId; // UC id, if known
        public volatile String title;
        public volatile String iconUrl;
        /**
         * Null means no per-channel override, so isShortsEnabled falls back to the global setting.
         */
        public Boolean showShorts;

        Channel(String configId, String channelId, String title, String iconUrl) {
            this.configId = configId;
            this.channelId = channelId;
            this.title = title;
            this.iconUrl = iconUrl;
        }

        /** Id used to open the channel screen in the app. */
        public String getBrowseId() {
            // Falls back to the config id, such as an @handle, until the UC id is known.
            return channelId != null ? channelId : configId;
        }
    }

    /**
     * Created lazily by instance() or allows(). After that the same object is always returned.
     */
    private static KioskManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final String mDefaultConfigUrl;
    private final String mMasterPin;
    /**
     * Change listeners, run on the main thread when the filtering data or the bypass state
     * changes. The copy-on-write lists allow adding and removing while they are being iterated.
     */
    private final List<Runnable> mListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> mLoadListeners = new CopyOnWriteArrayList<>();
    /**
     * The whole Config is replaced in one assignment on the fetch thread and read from the main
     * thread, so readers see either the old config or the new one.
     */
    private volatile Config mConfig = Config.empty();
    /**
     * Maps a config id to a JSON object holding the scraped id, title, icon and fetch time ("ts").
     * It is persisted under KEY_CHANNEL_CACHE.
     */
    private volatile JSONObject mChannelCache;
    private boolean mBypass;
    private boolean mInitDone;
    /**
     * In-memory only, so it is false again on every app start. It controls whether late load
     * listeners are posted right away.
     */
    private boolean mLoadedThisRun;
    private boolean mSignInShown;
    /**
     * True only while fetchConfig is downloading and parsing. It keeps the scheduler and
     * refreshIfStale from starting an overlapping fetch.
     */
    private volatile boolean mFetchRunning;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks can cancel an earlier scheduled
     * refresh before a new one is posted.
     */
    private final Runnable mRefreshTask = this::refreshAndReschedule;

    public static KioskManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new KioskManager(context);
        }
        return sInstance;
    }

    /**
     * Static gate used deep in the UI layer (e.g. video cards), so call sites don't need a
     * KioskManager instance.
     */
    public static boolean allows(Video video) {
        // Builds the instance from the global context if nothing created it yet. With no context
        // at all, every video is allowed.
        if (sInstance == null) {
            Context context = GlobalPreferences.context();
            if (context == null) {
                return true;
            }
            instance(context);
        }
        return sInstance.isVideoAllowed(video);
    }

    private KioskManager(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Both build-time strings are trimmed. An empty kiosk_config_url means this is not a kiosk
        // build, and an empty master PIN is never accepted.
        mDefaultConfigUrl = mContext.getString(R.string.kiosk_config_url).trim();
        mMasterPin = mContext.getString(R.string.kiosk_master_pin).trim();
        // Synchronous and without network access: it restores the last config and fills in channel
        // data from the cache only.
        loadCachedConfig();
    }

    public boolean isKioskBuild() {
        return !TextUtils.isEmpty(mDefaultConfigUrl);
    }

    public boolean isEnabled() {
        // The kiosk build flag and the bypass flag are both checked, so the filters stop while
        // bypass is on and resume without a new fetch once it is turned off.
        return isKioskBuild() && !mBypass;
    }

    /** Temporarily disable kiosk mode (not persisted, resets on app start). */
    public void setBypass(boolean bypass) {
        mBypass = bypass;
        notifyListeners();
    }

    public Config getConfig() {
        return mConfig;
    }

    public String getConfigUrl() {
        String url = mPrefs.getString(KEY_CONFIG_URL, null);
        // A stored override wins over the build-time URL. An empty or missing override falls back
        // to it.
        return TextUtils.isEmpty(url) ? mDefaultConfigUrl : url;
    }

    public void setConfigUrl(String url) {
        mPrefs.edit().putString(KEY_CONFIG_URL, url != null ? url.trim() : null).apply();
    }

    /** The exit/settings PIN: the one from the config, or the build-time master PIN. */
    public boolean checkPin(String pin) {
        if (pin == null) {
            return false;
        }
        String trimmed = pin.trim();
        // String.equals(null) is false, so with no adminPin in the config only the master PIN can
        // match, and only if it is non-empty. Surrounding spaces in the typed PIN are ignored.
        return trimmed.equals(mConfig.adminPin)
                || (!mMasterPin.isEmpty() && trimmed.equals(mMasterPin));
    }

    public void addListener(Runnable listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Called after each successful config fetch. If a fetch already succeeded during this run,
     * the listener is also posted right away.
     */
    public void addLoadListener(Runnable listener) {
        if (listener != null && !mLoadListeners.contains(listener)) {
            mLoadListeners.add(listener);
            if (mLoadedThisRun) {
                // Posted to the main handler instead of run inline, so the listener runs after the
                // caller returns.
                mHandler.post(listener);
            }
        }
    }

    public void removeListener(Runnable listener) {
        // Removes the listener from the change listener list only.
        mListeners.remove(listener);
    }

    /** Apply the config settings and start the periodic refresh. Call once on app start. */
    public void init() {
        // Does nothing on non-kiosk builds and on repeated calls, so the preferences are forced
        // and the refresh loop is started at most once per process.
        if (!isKioskBuild() || mInitDone) {
            return;
        }
        mInitDone = true;
        // Applies the cached config's preferences right away, before the first fetch finishes.
        applyConfigPrefs();
        refreshAndReschedule();
    }

    /** Download the config and resolve channel info in the background. */
    public void refresh(OnResult onResult) {
        if (!isKioskBuild()) {
            return;
        }
        new Thread(() -> {
            // The snapshot is taken before the fetch, so a change in either the config or the
            // resolved channel data counts as a change.
            String beforeConfig = signature();
            // True on every successful download and parse, even if the content is the same as
            // before. A failure keeps the previous mConfig.
            boolean configChanged = fetchConfig();

            // Runs even if the fetch failed. It also fills channel data into a newly parsed
            // Config, whose Channel objects start without the UC ids and titles learned earlier.
            resolveChannels(true); // also picks up channels that appeared in the config
            boolean changed = !beforeConfig.equals(signature());

            // Everything below runs on the main thread. Preferences are applied before listeners
            // are notified, so listeners see the updated settings.
            mHandler.post(() -> {
                if (configChanged) {
                    applyConfigPrefs();
                }
                if (changed) {
                    notifyListeners();
                }
                if (configChanged) {
                    mLoadedThisRun = true;
                    for (Runnable listener : mLoadListeners) {
                        listener.run();
                    }
                }
                if (onResult != null) {
                    onResult.onResult(configChanged);
                }
            });
        }, "KioskRefresh").start();
    }

    private void refreshAndReschedule() {
        mHandler.removeCallbacks(mRefreshTask);
        if (mFetchRunning) {
            // A fetch is already in progress, so this run only pushes the next attempt one
            // interval further out. For example, refreshMinutes 60 gives 3,600,000 ms.
            mHandler.postDelayed(mRefreshTask, mConfig.refreshMinutes * 60_000L);
            return;
        }
        // The next run is scheduled only after this one finishes, using the interval from the
        // config that may have just been loaded. Refreshes therefore never pile up.
        refresh(changed -> {
            mHandler.removeCallbacks(mRefreshTask);
            mHandler.postDelayed(mRefreshTask, mConfig.refreshMinutes * 60_000L);
        });
    }

    /** Refresh now if the last successful fetch is older than a minute. */
    public void refreshIfStale() {
        // If no fetch has ever succeeded, the stored time is 0, so the check always passes once
        // init has run.
        if (isKioskBuild() && mInitDone && !mFetchRunning
                && System.currentTimeMillis() - getLastFetchMs() > 60_000L) {
            refreshAndReschedule();
        }
    }

    // region Channels

    /** Allowed channels as browsable cards. */
    public List<Video> getChannelCards() {
        List<Video> result = new ArrayList<>();
        for (Channel channel : mConfig.channels) {
            Video video = new Video();
            video.channelId = channel.getBrowseId();
            // Unresolved channels show their config id, for example "@Name", until a title is
            // known.
            video.title = channel.title != null ? channel.title : channel.configId;
            video.cardImageUrl = channel.iconUrl;
            video.bgImageUrl = channel.iconUrl;
            result.add(video);
        }
        return result;
    }

    public Channel findChannel(String channelId) {
        if (channelId == null) {
            return null;
        }
        for (Channel channel : mConfig.channels) {
            // Matches either the exact UC id or the config id ignoring case, so "@name" finds a
            // channel configured as "@Name".
            if (channelId.equals(channel.channelId) || channelId.equalsIgnoreCase(channel.configId)) {
                return channel;
            }
        }
        return null;
    }

    public boolean isChannelAllowed(String channelId) {
        return findChannel(channelId) != null;
    }

    public boolean hasBlockedWord(String title) {
        if (title == null || mConfig.blockedWords.isEmpty()) {
            return false;
        }
        String lower = title.toLowerCase();
        for (String word : mConfig.blockedWords) {
            // A plain substring test, so a blocked word also matches inside longer words.
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** Effective shorts policy for a channel (per-channel override over the global one). */
    public boolean isShortsEnabled(String channelId) {
        Channel channel = findChannel(channelId);
        // Example: with global showShorts false and a channel whose showShorts is true, shorts are
        // enabled for that channel only.
        if (channel != null && channel.showShorts != null) {
            return channel.showShorts;
        }
        return mConfig.showShorts;
    }

    // endregion

    // region Videos

    public boolean isVideoBlocked(String videoId) {
        return videoId != null && mConfig.blockedVideos.contains(videoId);
    }

    public boolean isVideoAllowed(Video video) {
        // Checks run in this order: blocked id, live or upcoming when showLive is off, blocked
        // word in the title, then channel. The first failing check rejects the video.
        if (!isEnabled() || video == null) {
            return true;
        }
        if (isVideoBlocked(video.videoId)) {
            return false;
        }
        if (!mConfig.showLive && (video.isLive || video.isUpcoming)) {
            return false;
        }
        if (hasBlockedWord(video.title)) {
            return false;
        }
        // A video without a channel id passes the channel check.
        return video.channelId == null || isChannelAllowed(video.channelId);
    }

    public boolean isPlaybackAllowed(String videoId, String channelId) {
        if (!isEnabled()) {
            return true;
        }
        if (isVideoBlocked(videoId)) {
            return false;
        }
        // Only the blocked-id and channel rules apply here. Live and blocked-word rules are
        // checked only in isVideoAllowed.
        return channelId == null || isChannelAllowed(channelId);
    }

    // endregion

    // region Internals

    /** Remember the UC id of a configured channel, so channel filtering keeps working. */
    public void learnChannelId(String configId, String channelId) {
        Channel channel = findChannel(configId);
        // Sets the id only once and only to a valid UC id. It lives on the in-memory Channel and
        // is not written to the channel cache.
        if (channel != null && channel.channelId == null && channelId != null && isChannelId(channelId)) {
            channel.channelId = channelId;
        }
    }

    /**
     * Builds a string of the fields that affect filtering and channel cards. Player settings, the
     * PIN and the refresh interval are not part of it, so changing only those does not notify
     * change listeners.
     */
    private String signature() {
        Config c = mConfig;
        StringBuilder sb = new StringBuilder();
        // The blocked set is copied into a TreeSet because HashSet iteration order is unspecified.
        // Sorting makes equal sets produce equal strings.
        sb.append(c.title).append('|').append(c.showShorts).append('|').append(c.showLive)
                .append('|').append(new TreeSet<>(c.blockedVideos)).append('|').append(c.blockedWords)
                .append('|').append(c.account);
        for (Channel ch : c.channels) {
            sb.append('|').append(ch.configId).append(',').append(ch.channelId).append(',')
                    .append(ch.title).append(',').append(ch.iconUrl).append(',').append(ch.showShorts);
        }
        return sb.toString();
    }

    private void notifyListeners() {
        for (Runnable listener : mListeners) {
            listener.run();
        }
    }

    private void loadCachedConfig() {
        String json = mPrefs.getString(KEY_CONFIG_JSON, null);
        if (json != null) {
            try {
                // A cached config that fails to parse leaves the empty default config in place
                // until the next successful fetch.
                mConfig = Config.parse(json);
            } catch (JSONException e) {
                Log.e(TAG, "Cached config is not valid: %s", e.getMessage());
            }
        }
        try {
            // An empty object is used when nothing is stored or the stored text is not valid JSON.
            mChannelCache = new JSONObject(mPrefs.getString(KEY_CHANNEL_CACHE, "{}"));
        } catch (JSONException e) {
            mChannelCache = new JSONObject();
        }
        // No network access here: only cached channel data is used.
        resolveChannels(false);
    }

    private boolean fetchConfig() {
        String url = getConfigUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        mFetchRunning = true;
        try {
            // Cache-buster that changes every minute.
            String noCacheUrl = url + (url.contains("?") ? "&" : "?") + "t=" + (System.currentTimeMillis() / 60_000);
            String json = httpGet(noCacheUrl, 512 * 1024, null);
            // The JSON is parsed before anything is saved, so invalid JSON is never cached and the
            // last fetch time is not updated.
            Config config = Config.parse(json);
            mPrefs.edit().putString(KEY_CONFIG_JSON, json).putLong(KEY_LAST_FETCH, System.currentTimeMillis()).apply();
            mConfig = config;
            Log.d(TAG, "Config loaded: %s channels, %s blocked videos", config.channels.size(), config.blockedVideos.size());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Config fetch failed: %s", e.getMessage());
            return false;
        } finally {
            // Cleared even on failure. Otherwise the scheduler would keep deferring fetches
            // forever.
            mFetchRunning = false;
        }
    }

    public long getLastFetchMs() {
        return mPrefs.getLong(KEY_LAST_FETCH, 0);
    }

    /**
     * Synchronized because the constructor and the refresh thread both call it, and both change
     * the shared channel cache and the Channel fields.
     */
    private synchronized void resolveChannels(boolean allowFetch) {
        boolean cacheChanged = false;
        for (Channel channel : mConfig.channels) {
            JSONObject cached = mChannelCache.optJSONObject(channel.configId);
            // Cached info older than a week is fetched again.
            boolean cacheFresh = cached != null
                    && System.currentTimeMillis() - cached.optLong("ts") < CHANNEL_INFO_MAX_AGE_MS;
            // Checked before the cache fills in fields. A channel completed only from a stale
            // cache entry is therefore still fetched again.
            boolean resolved = channel.channelId != null && channel.title != null && channel.iconUrl != null;

            if (cached != null) {
                if (channel.channelId == null) {
                    channel.channelId = emptyToNull(cached.optString("id", null));
                }
                if (channel.title == null) {
                    channel.title = emptyToNull(cached.optString("title", null));
                }
                if (channel.iconUrl == null) {
                    channel.iconUrl = emptyToNull(cached.optString("icon", null));
                }
            }

            // Fetch the missing info from the channel page.
            if (allowFetch && !resolved && !cacheFresh) {
                JSONObject fetched = fetchChannelInfo(channel.configId);
                if (fetched != null) {
                    try {
                        mChannelCache.put(channel.configId, fetched);
                        cacheChanged = true;
                    } catch (JSONException ignore) {
                        // Not possible here
                    }
                    if (channel.channelId == null) {
                        channel.channelId = emptyToNull(fetched.optString("id", null));
                    }
                    if (channel.title == null) {
                        channel.title = emptyToNull(fetched.optString("title", null));
                    }
                    if (channel.iconUrl == null) {
                        channel.iconUrl = emptyToNull(fetched.optString("icon", null));
                    }
                }
            }
        }
        if (cacheChanged) {
            // The cache is written once per pass and only when something new was fetched.
            mPrefs.edit().putString(KEY_CHANNEL_CACHE, mChannelCache.toString()).apply();
        }
    }

    private JSONObject fetchChannelInfo(String configId) {
        // Vanity names have already been turned into @handles by normalizeChannelId, so every
        // config id that is not a UC id goes through the handle URL.
        String url = configId.startsWith("@")
                ? "https://www.youtube.com/" + configId
                : "https://www.youtube.com/channel/" + configId;
        try {
            // Reading stops 2048 characters after the og:image tag starts, which is enough for
            // these patterns without downloading the whole page.
            String html = httpGet(url, 3 * 1024 * 1024, "<meta property=\"og:image\"");
            JSONObject info = new JSONObject();
            info.put("ts", System.currentTimeMillis());

            Matcher m = CANONICAL.matcher(html);
            if (m.find()) {
                info.put("id", m.group(1));
            }
            m = OG_TITLE.matcher(html);
            if (m.find()) {
                info.put("title", unescape(m.group(1)));
            }
            m = OG_IMAGE.matcher(html);
            if (m.find()) {
                // Request a larger avatar.
                info.put("icon", m.group(1).replaceFirst("=s\\d+-", "=s400-"));
            }
            return info;
        } catch (Exception e) {
            Log.e(TAG, "Channel info fetch failed for %s: %s", configId, e.getMessage());
            return null;
        }
    }

    /** Force the app settings that only a kiosk build is allowed to have. */
    private void applyConfigPrefs() {
        if (!isKioskBuild()) {
            return;
        }
        // Reads the config once into a local, so all settings below come from the same config even
        // if a refresh replaces it meanwhile.
        Config c = mConfig;

        GeneralData gd = GeneralData.instance(mContext);
        // One PIN for everything: the config PIN also opens the settings screen.
        gd.setSettingsPassword(c.adminPin != null ? c.adminPin : mMasterPin);
        gd.setOkButtonLongPressDisabled(true);

        MainUIData ui = MainUIData.instance(mContext);
        // Hide all top buttons and menu items.
        ui.setTopButtonDisabled(Integer.MAX_VALUE);
        ui.setMenuItemDisabled(Long.MAX_VALUE);
        ui.setChannelSearchBarEnabled(false);

        PlayerTweaksData pt = PlayerTweaksData.instance(mContext);
        pt.setPlayerButtonDisabled(Integer.MAX_VALUE);
        // The blanket disable comes first and the config's button mask is applied last.
        pt.setPlayerButtonEnabled(c.playerButtons);
        pt.setSuggestionsDisabled(true);
        // Channel row per config.
        pt.setSectionPlaylistEnabled(c.showChannelRow);

        PlayerData playerData = PlayerData.instance(mContext);
        playerData.setPlaybackMode(c.autoplayNext ? 2 : 1);
        if (c.speed > 0) {
            // Speeds are clamped to 0.25 to 4.0, so a config value of 8 becomes 4.0.
            playerData.setSpeed(Math.max(0.25f, Math.min(4.0f, c.speed)));
        }
        FormatItem format = toVideoFormat(c.quality);
        // An unknown or missing quality label leaves the current format setting as it is.
        if (format != null) {
            playerData.setFormat(format);
        }

        SearchData.instance(mContext).setPopularSearchesDisabled(true);
        DeArrowData.instance(mContext).setDeArrowEnabled(false);

        // Disable linking with phones.
        RemoteControlData.instance(mContext).enableDeviceLink(false);
    }

    /**
     * Map a human quality label from the config to the app's video format.
     */
    private static FormatItem toVideoFormat(String quality) {
        if (quality == null) {
            return null;
        }
        // Labels are trimmed and compared in lower case, so " 1080P" maps to the same format as
        // "1080p".
        switch (quality.trim().toLowerCase()) {
            case "auto":
                return FormatItem.VIDEO_AUTO;
            case "2160p":
                return ExoFormatItem.fromVideoSpec("3840,2160,60,vp9", true);
            case "1440p":
                return ExoFormatItem.fromVideoSpec("2560,1440,60,vp9", true);
            case "1080p":
                return ExoFormatItem.fromVideoSpec("1920,1080,60,vp9", true);
            case "720p":
                return ExoFormatItem.fromVideoSpec("1280,720,60,vp9", true);
            case "480p":
                return ExoFormatItem.fromVideoSpec("854,480,30,vp9", true);
            case "360p":
                return ExoFormatItem.fromVideoSpec("640,360,30,vp9", true);
            case "240p":
                return ExoFormatItem.fromVideoSpec("320,240,30,vp9", true);
            case "144p":
                return ExoFormatItem.fromVideoSpec("256,144,30,vp9", true);
            default:
                return null;
        }
    }

    /**
     * Enforce the config's {@link Config#account} policy: in anonymous mode all accounts are
     * removed, in signedIn mode the sign-in screen is opened once per run if not signed in.
     */
    public void applyAccountMode(Context context) {
        if (!isEnabled() || context == null) {
            return;
        }

        SignInService signInService = YouTubeServiceManager.instance().getSignInService();
        String account = mConfig.account;

        // Keep mode does nothing. Anonymous mode removes the accounts on every call. The sign-in
        // screen opens at most once per process because mSignInShown is never reset.
        if (ACCOUNT_ANONYMOUS.equals(account)) {
            List<Account> accounts = signInService.getAccounts();
            if (accounts != null && !accounts.isEmpty()) {
                for (Account acc : accounts) {
                    signInService.removeAccount(acc);
                }
                Log.d(TAG, "Account mode anonymous: %s accounts removed", accounts.size());
            }
        } else if (ACCOUNT_SIGNED_IN.equals(account)
                && !signInService.isSigned() && !mSignInShown) {
            mSignInShown = true;
            Log.d(TAG, "Account mode signedIn: open the sign-in screen");
            YTSignInPresenter.instance(context).start();
        }
    }

    public boolean isSignedIn() {
        return YouTubeServiceManager.instance().getSignInService().isSigned();
    }

    private static String httpGet(String url, int maxBytes, String stopAfterMarker) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(20_000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/120.0 Safari/537.36");
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        conn.setRequestProperty("Cookie", "SOCS=CAI; CONSENT=YES+");
        try {
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 is thrown as an IOException, which callers catch and
            // log.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }

            InputStream in = conn.getInputStream();
            if (stopAfterMarker == null) {
                // JSON must be complete: read it fully (up to maxBytes)
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // Config JSON that grows past maxBytes is rejected outright rather than cut
                    // off, because truncated JSON would not parse.
                    if (out.size() > maxBytes) {
                        throw new IOException("Response is too large");
                    }
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }

            // HTML pages contain what we need near the top: stop reading soon after the marker
            StringBuilder out = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            char[] buffer = new char[8192];
            int count;
            int markerPos = -1;
            while ((count = reader.read(buffer)) != -1) {
                out.append(buffer, 0, count);
                if (markerPos == -1) {
                    // The search starts just before the newly appended chunk, so a marker split
                    // across two reads is still found without rescanning the whole buffer.
                    markerPos = out.indexOf(stopAfterMarker, Math.max(0, out.length() - count - stopAfterMarker.length()));
                }
                if (markerPos != -1 && out.length() > markerPos + 2048) {
                    break;
                }
                // This limit counts characters, not bytes, and an oversized HTML page is returned
                // cut off instead of failing.
                if (out.length() > maxBytes) {
                    break;
                }
            }
            return out.toString();
        } finally {
            conn.disconnect();
        }
    }

    static boolean isChannelId(String id) {
        return id != null && UC_ID.matcher(id).matches();
    }

    /**
     * Parse channel ids from what people can paste: a UC id, a handle, a vanity name
     * or a full channel URL.
     */
    static String normalizeChannelId(String text) {
        if (text == null) {
            return null;
        }
        String id = text.trim();

        // Examples: ".../channel/UC.../videos" gives the UC id, "youtube.com/@Name?x=1" gives
        // "@Name", and "Name", ".../c/Name" or ".../user/Name" gives "@Name".
        int idx = id.indexOf("/channel/");
        // Checked in order /channel/, /@, /c/, /user/. The first one found decides which part is
        // kept.
        if (idx != -1) {
            id = id.substring(idx + "/channel/".length());
        } else if ((idx = id.indexOf("/@")) != -1) {
            id = id.substring(idx + 1);
        } else if ((idx = id.indexOf("/c/")) != -1) {
            id = id.substring(idx + "/c/".length());
        } else if ((idx = id.indexOf("/user/")) != -1) {
            id = id.substring(idx + "/user/".length());
        }
        // Cuts at the first '/', '?' or '#', which drops tails like "/videos" or "?x=1".
        idx = indexOfAny(id, "/?#");
        if (idx != -1) {
            id = id.substring(0, idx);
        }
        if (id.isEmpty()) {
            return null;
        }

        // Treat vanity names as @handles.
        if (!isChannelId(id) && !id.startsWith("@")) {
            // Any id that is not a valid UC id gets the "@" prefix, including malformed UC-like
            // ids.
            id = "@" + id;
        }
        return id;
    }

    static String extractVideoId(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        Matcher m = Pattern.compile("(?:v=|youtu\\.be/|/shorts/|/embed/|/live/)([\\w-]{11})").matcher(text);
        if (m.find()) {
            return m.group(1);
        }
        return text.matches("[\\w-]{11}") ? text : null;
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

    private static String emptyToNull(String s) {
        // The exact text "null" also counts as missing, which covers JSON null values read through
        // optString. The value that is returned is trimmed.
        if (s == null || s.trim().isEmpty() || "null".equals(s)) {
            return null;
        }
        return s.trim();
    }

    private static String unescape(String s) {
        // "&amp;" is replaced last so that an escaped entity like "&amp;lt;" becomes "&lt;" and is
        // not decoded twice into "<".
        return s.replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    public interface OnResult {
        /**
         * Receives true only when the config was downloaded and parsed.
         */
        void onResult(boolean success);
    }

    // endregion
}
