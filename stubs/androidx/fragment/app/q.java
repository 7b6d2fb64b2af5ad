// Stand-in for androidx.fragment.app.FragmentManager under its minified name q: the activity's own
// android.app.FragmentManager, which the pager adapter (j0_2) adds its pages through.
package androidx.fragment.app;

import android.app.FragmentManager;

public class q {
    final FragmentManager manager;

    public q(FragmentManager manager) {
        this.manager = manager;
    }
}
