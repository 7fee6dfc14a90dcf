// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.bob.libs.imp.OnOptionEditDialogClickListener;

public class DialogUtils {
    /**
     * Shows a dialog with the title and an edit box holding text. OK hands the typed text to the
     * listener and closes the dialog; cancel only closes it.
     */
    public static Dialog showEditDialog(Context context, String title, String text,
                                        final OnOptionEditDialogClickListener listener) {
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        if (text != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        AlertDialog alert = (AlertDialog) d;
                        if (listener != null) {
                            listener.onClick(alert, alert.getButton(which),
                                    editText.getText().toString());
                        }
                        alert.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
