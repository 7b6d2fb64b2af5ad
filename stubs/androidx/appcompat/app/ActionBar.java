// Stand-in for androidx.appcompat.app.ActionBar (and android.support.v7.app.ActionBar, its older
// name): the activity's own action bar, see AppCompatDelegate.
package androidx.appcompat.app;

import android.app.Activity;

public abstract class ActionBar extends AppCompatDelegate {
    ActionBar(Activity activity) {
        super(activity);
    }

    /** setDisplayOptions(1, 1): use the logo; the older name's second step after show(). */
    public void b() {
        options(1, 1);
    }

    /** setDisplayOptions(2, 2): show home; the older name's third step. */
    public void c() {
        options(2, 2);
    }
}
