/*
 * Loads the README, takes the text between the first "```json" marker and the next "```" as the
 * config, serves it at the config path, and starts the launcher activity as the app would. If the
 * pin system property is set, it is typed into the PIN dialog. Then the title of a dialog still
 * showing, the title of each settings row and the latest toast text are printed.
 */
package com.dortevo.smartyoutubetv2.common.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortevo.smartyoutubetv2.common.app.LauncherActivity;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's run, not a test: serves the README's example config at the build's config URL,
 * starts the app, enters the PIN given as -Dpin, and prints what the screen shows.
 */
public class KioskRun extends KioskTestBase {
    @Test
    public void run() throws Exception {
        String readme = new String(Files.readAllBytes(Paths.get("README.md")), StandardCharsets.UTF_8);
        // start points just past the marker, so the body leaves the marker out; the search for the
        // closing fence begins there, so it cannot find the opening one.
        int start = readme.indexOf("```json") + "```json".length();
        pages.put(CONFIG, readme.substring(start, readme.indexOf("```", start)));
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settle();
        String pin = System.getProperty("pin");
        if (pin != null) {
            enter(pin);
        }

        System.out.println("=== The screen ===");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
        // The content's first child is a ListView only once the settings list is shown; while the
        // PIN dialog is still up, no rows print.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof ListView) {
            ListView list = (ListView) content;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("Row: " + ((SettingsItem) list.getItemAtPosition(i)).title);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
