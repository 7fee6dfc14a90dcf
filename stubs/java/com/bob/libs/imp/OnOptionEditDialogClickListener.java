// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.imp;

import android.app.Dialog;
import android.view.View;

/**
 * Told when the edit dialog of DialogUtils is confirmed, with the text typed in.
 */
public interface OnOptionEditDialogClickListener {
    void onClick(Dialog dialog, View v, String editText);
}
