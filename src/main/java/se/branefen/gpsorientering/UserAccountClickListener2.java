/*
 * Handles two account-screen buttons chosen by mode: mode 0 asks for confirmation before logging
 * out, and any other mode sets accountState to 3 and redraws through updateViews.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.view.View;

final class UserAccountClickListener2 implements View.OnClickListener {

    final UserAccountActivity activity;

    @Override public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                // Cancel has no listener and only closes the dialog; OK hands the choice to the
                // activity's dialogListener.
                new AlertDialog.Builder(activity).setTitle(R.string.logout)
                        .setMessage(R.string.logout_validate)
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .setPositiveButton(activity.getString(R.string.ok), activity.dialogListener)
                        .show();
                break;
            default:
                activity.accountState = 3;
                activity.updateViews();
                break;
        }
    }

    public UserAccountClickListener2(UserAccountActivity a, int mode) {
        super();
        this.mode = mode;
        activity = a;
    }

    public final int mode;
}
