// Stand-in for androidx.appcompat.app.ActionBar (and android.support.v7.app.ActionBar, its older
// name): the activity's own action bar, see AppCompatDelegate.
package androidx.appcompat.app;

import android.app.Activity;

public abstract class ActionBar extends AppCompatDelegate {
    ActionBar(Activity activity) {
        super(activity);
    }

    /** Sets the display options picked by mask on the activity's action bar. */
    public void setDisplayOptions(int options, int mask) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) bar.setDisplayOptions(options, mask);
    }
}
