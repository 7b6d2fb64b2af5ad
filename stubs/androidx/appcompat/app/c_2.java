// Stand-in for androidx.appcompat.app.ActionBar under its minified name c_2, the type of
// AppCompatActivity.z(); see AppCompatDelegate.
package androidx.appcompat.app;

import android.app.Activity;

public abstract class c_2 extends ActionBar {
    c_2(Activity activity) {
        super(activity);
    }

    /** show() under its minified name, still called by the premium screens. */
    public void a() {
        show();
    }
}
