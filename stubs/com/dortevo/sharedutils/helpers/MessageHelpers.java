// Stand-in for the app's shared-utils library, which can't be had here: messages are Toasts.
package com.dortevo.sharedutils.helpers;

import android.content.Context;
import android.widget.Toast;

public final class MessageHelpers {
    private MessageHelpers() {
    }

    public static void showMessage(Context context, int resId) {
        showMessage(context, context.getString(resId));
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
