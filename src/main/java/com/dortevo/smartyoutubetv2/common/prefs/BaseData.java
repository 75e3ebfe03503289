package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** Each settings class keeps its values in a file of its own, so they hold after a restart. */
abstract class BaseData {
    final SharedPreferences mPrefs;

    BaseData(Context context, String name) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
