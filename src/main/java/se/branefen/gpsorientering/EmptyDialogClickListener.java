/*
 * Dialog button listener that does nothing when clicked; its constructor accepts a mode and keeps
 * nothing.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    @Override public final void onClick(DialogInterface dialog, int which) {
    }

    public EmptyDialogClickListener(int mode) {
        super();
    }
}
