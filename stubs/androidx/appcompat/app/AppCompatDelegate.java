// Stand-in for androidx.appcompat's AppCompatDelegate. Here it is the head of one chain
// (AppCompatDelegate, ActionBar, c_2, u0_2, AppCompatDelegateImpl, WindowDecorActionBar) whose one
// object AppCompatActivity hands out from z() and getSupportActionBar(); the calls reach the
// activity's own framework action bar, and do nothing under a theme without one.
package androidx.appcompat.app;

import android.app.Activity;

public abstract class AppCompatDelegate {
    final Activity activity;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /** The app calls it before setting the display options. */
    public void show() {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) bar.show();
    }
}
