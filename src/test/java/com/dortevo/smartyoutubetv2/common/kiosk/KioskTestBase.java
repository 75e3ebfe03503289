/*
 * Base for Robolectric kiosk tests. Before each test it clears the singletons and starts a local
 * HTTP server on the port of the kiosk config URL. The server answers from `pages` and counts
 * requests per path in `hits`. `load` serves a config and calls `refresh`, which asks
 * `KioskManager` to refresh and waits in `settle` until the callback has run. `enter` fills in and
 * confirms the latest edit dialog.
 */
package com.dortevo.smartyoutubetv2.common.kiosk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves pages from this machine at the build's config URL, and resets the singletons for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskTestBase {
    /**
     * 24 characters in all: "UC" followed by 22 copies of one letter, so the two values differ
     * only in that letter.
     */
    static final String UC1 = "UC" + "a".repeat(22);
    static final String UC2 = "UC" + "b".repeat(22);
    static final String CONFIG = "/kiosk.json";

    final Map<String, String> pages = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    Context context;
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        context = RuntimeEnvironment.getApplication();
        // The server takes the port of the config URL, so the app's own download of that URL
        // reaches it unchanged.
        int port = new URL(context.getString(R.string.kiosk_config_url)).getPort();
        // The https handler reads this property with `Integer.getInteger`, so https fetches are
        // sent to the same local port.
        System.setProperty("localnet.port", String.valueOf(port));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every request is counted, including those answered 404, so tests can check how often
            // a path was fetched.
            hits.merge(path, 1, Integer::sum);
            String page = pages.get(path);
            byte[] body = (page != null ? page : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test binds it again.
        mServer.stop(0);
    }

    /** As at a new start of the app. */
    static void resetSingletons() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[] {KioskManager.class, YouTubeServiceManager.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // With the static field null, the next `instance()` call builds a new object, so no
            // state carries over between tests.
            instance.set(null, null);
        }
        GlobalPreferences.setContext(null);
    }

    KioskManager manager() {
        return KioskManager.instance(context);
    }

    /** Serves the config, then downloads it. */
    boolean load(String json) throws InterruptedException {
        pages.put(CONFIG, json);
        return refresh();
    }

    boolean refresh() throws InterruptedException {
        // A lambda can only write to an effectively final variable, so the result goes into an
        // array slot; it stays false if the callback never runs.
        boolean[] result = new boolean[1];
        manager().refresh(success -> result[0] = success);
        settle();
        return result[0];
    }

    /** Lets the refresh threads finish, then runs what they posted to the main thread. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("KioskRefresh".equals(thread.getName())) {
                // The threads are joined before the looper is idled, since anything they post to
                // the main thread must already be queued when it is drained.
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the open edit dialog and presses OK. */
    static AlertDialog enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }
}
