package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * Mode 0: "No" on EditCourseActivity's delete question, which keeps the control. Mode 1: "Don't
 * ask again" on MainActivity's create account question.
 */
final class DialogClickHandler implements DialogInterface.OnClickListener {
    final Object host;
    final int mode;

    DialogClickHandler(Object host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                dialog.dismiss();
                break;
            default:
                PreferenceManager.getDefaultSharedPreferences((MainActivity) host).edit().putBoolean("check_user_registered_skip", true).commit();
                break;
        }
    }
}
