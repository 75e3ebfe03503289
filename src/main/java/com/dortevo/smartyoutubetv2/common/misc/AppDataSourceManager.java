/*
 * Builds, on each call, a fresh list of entries over six preference classes, pairing each stored
 * switch with its title. Every entry reads its switch when clicked, not when the list is built, so
 * the list stays right after changes made elsewhere. The one shared instance holds no state.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;

import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.prefs.DeArrowData;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;
import com.dortevo.smartyoutubetv2.common.prefs.RemoteControlData;
import com.dortevo.smartyoutubetv2.common.prefs.SearchData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The app-level settings entries: one on/off entry for each switch that the settings classes hold. */
public class AppDataSourceManager {
    private static final AppDataSourceManager sInstance = new AppDataSourceManager();

    public static AppDataSourceManager instance() {
        return sInstance;
    }

    public List<SettingsItem> getSettingItems(Context context) {
        GeneralData general = GeneralData.instance(context);
        MainUIData mainUI = MainUIData.instance(context);
        PlayerTweaksData tweaks = PlayerTweaksData.instance(context);
        SearchData search = SearchData.instance(context);
        DeArrowData deArrow = DeArrowData.instance(context);
        RemoteControlData remote = RemoteControlData.instance(context);

        // Order counts: entries are picked by index, and the tests take index 5 as the DeArrow
        // switch, so adding or moving an entry shifts the ones after it.
        List<SettingsItem> items = new ArrayList<>();
        addSwitch(items, context, R.string.app_ok_long_press_disabled,
                general::isOkButtonLongPressDisabled, general::setOkButtonLongPressDisabled);
        addSwitch(items, context, R.string.app_channel_search_bar,
                mainUI::isChannelSearchBarEnabled, mainUI::setChannelSearchBarEnabled);
        addSwitch(items, context, R.string.app_suggestions_disabled,
                tweaks::isSuggestionsDisabled, tweaks::setSuggestionsDisabled);
        addSwitch(items, context, R.string.app_channel_row,
                tweaks::isSectionPlaylistEnabled, tweaks::setSectionPlaylistEnabled);
        addSwitch(items, context, R.string.app_popular_searches_disabled,
                search::isPopularSearchesDisabled, search::setPopularSearchesDisabled);
        addSwitch(items, context, R.string.app_dearrow, deArrow::isDeArrowEnabled, deArrow::setDeArrowEnabled);
        addSwitch(items, context, R.string.app_device_link, remote::isDeviceLinkEnabled, remote::enableDeviceLink);
        return items;
    }

    /** Picking the entry flips the stored switch and says its new state. */
    private static void addSwitch(List<SettingsItem> items, Context context, int titleResId,
                                  BooleanSupplier getter, Consumer<Boolean> setter) {
        // Resolved once here and reused in the message, so the message names the entry as listed.
        String title = context.getString(titleResId);
        items.add(new SettingsItem(title, () -> {
            // Reads the stored value at click time and stores its opposite: with DeArrow off by
            // default, the first click stores true and shows "<title>: on", as the tests check,
            // and the second click stores false.
            boolean value = !getter.getAsBoolean();
            setter.accept(value);
            // Every entry uses the same icon, so only the title tells the entries apart.
            MessageHelpers.showMessage(context, context.getString(R.string.app_setting_changed, title, value ? "on" : "off"));
        }, R.drawable.settings_main_ui));
    }
}
