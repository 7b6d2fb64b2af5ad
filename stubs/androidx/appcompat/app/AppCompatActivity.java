// Stand-in for androidx.appcompat.app.AppCompatActivity (and android.support.v7.app's, its older
// name), on the framework's Activity: the support action bar acts on the activity's own action bar,
// and the support fragment manager wraps the activity's own FragmentManager.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {
    private WindowDecorActionBar actionBar;
    private FragmentManager fragmentManager;

    public ActionBar getSupportActionBar() {
        return z();
    }

    /** getSupportActionBar() under its minified name, still called by the premium screens. */
    public c_2 z() {
        if (actionBar == null) actionBar = new WindowDecorActionBar(this);
        return actionBar;
    }

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) fragmentManager = new FragmentManager(getFragmentManager());
        return fragmentManager;
    }

    /** getSupportFragmentManager() under its minified name. */
    public FragmentManager u() {
        return getSupportFragmentManager();
    }
}
