/*
 * Prepares the preferences and the kiosk manager, then either builds the settings list at once or
 * first puts up a PIN dialog that stays open after a wrong PIN. The manager is kept in a field so
 * that onResume can ask it to refetch a config that has aged. Each row is drawn as one text line
 * with its entry's icon on the left, and a click runs that entry's own action.
 */
package com.dortevo.smartyoutubetv2.common.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.kiosk.KioskAdmin;
import com.dortevo.smartyoutubetv2.common.kiosk.KioskManager;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;

import java.util.List;

/** The start: starts the kiosk, then shows the settings list, behind the PIN in an enabled kiosk. */
public class LauncherActivity extends Activity {
    private KioskManager mKiosk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the manager is made, as the tests also do before KioskManager.allows.
        GlobalPreferences.setContext(getApplicationContext());
        mKiosk = KioskManager.instance(this);
        // The config's account mode is known only once it is downloaded.
        mKiosk.addLoadListener(() -> mKiosk.applyAccountMode(this));
        mKiosk.init();
        // Applies the mode of the config the manager already holds, so a start without a new
        // download still gets it; the tests show that a second call in one run opens no second
        // sign-in dialog.
        mKiosk.applyAccountMode(this);

        if (!mKiosk.isEnabled()) {
            showSettings();
            return;
        }
        // Returning false keeps the dialog open, so a wrong PIN can be retried; the settings
        // appear only after checkPin accepts it.
        SimpleEditDialog.show(this, getString(R.string.kiosk_enter_pin), "", pin -> {
            if (!mKiosk.checkPin(pin)) {
                return false;
            }
            showSettings();
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mKiosk.refreshIfStale();
    }

    private void showSettings() {
        List<SettingsItem> items = KioskAdmin.getSettingItems(this);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<SettingsItem>(this, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 gives a TextView row, and the adapter may pass back a reused
                // row; title and icon are set again on every call, so a reused row never keeps the
                // old entry's text.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(items.get(position).title);
                row.setCompoundDrawablesWithIntrinsicBounds(items.get(position).imageResId, 0, 0, 0);
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> items.get(position).onClick.run());
        setContentView(list);
    }
}
