/*
 * One on/off value in its own preferences file, false by default, so popular searches show until
 * the switch is flipped; each instance() call makes a new object over the same file.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

/** Search settings: the popular searches row. */
public class SearchData extends BaseData {
    private SearchData(Context context) {
        super(context, "search_data");
    }

    public static SearchData instance(Context context) {
        return new SearchData(context);
    }

    public boolean isPopularSearchesDisabled() {
        return mPrefs.getBoolean("popular_searches_disabled", false);
    }

    public void setPopularSearchesDisabled(boolean disabled) {
        mPrefs.edit().putBoolean("popular_searches_disabled", disabled).apply();
    }
}
