// Stand-in for androidx.appcompat.app.WindowDecorActionBar under its minified name u0_2; see
// AppCompatDelegate.
package androidx.appcompat.app;

import android.app.Activity;

public abstract class u0_2 extends c_2 {
    u0_2(Activity activity) {
        super(activity);
    }

    /** setDisplayOptions under its minified name, still called by the premium screens. */
    public void l(int options, int mask) {
        setDisplayOptions(options, mask);
    }
}
