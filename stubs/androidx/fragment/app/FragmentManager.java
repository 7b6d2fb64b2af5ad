// Stand-in for androidx.fragment.app.FragmentManager: the activity's own
// android.app.FragmentManager, which the pager adapter (FragmentPagerAdapter) adds its pages through.
package androidx.fragment.app;

public class FragmentManager {
    final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }
}
