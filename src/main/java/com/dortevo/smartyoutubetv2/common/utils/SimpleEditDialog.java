package com.dortevo.smartyoutubetv2.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/** A dialog with one text field. */
public final class SimpleEditDialog {
    public interface OnChange {
        /** Gets the text on OK: true closes the dialog, false leaves it open. */
        boolean onChange(String newValue);
    }

    private SimpleEditDialog() {
    }

    public static void show(Context context, String title, String value, OnChange onChange) {
        EditText edit = new EditText(context);
        edit.setSingleLine(true);
        edit.setText(value);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Set after show() instead of through the builder, which would close the dialog on any OK.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (onChange.onChange(edit.getText().toString())) {
                dialog.dismiss();
            }
        });
    }
}
