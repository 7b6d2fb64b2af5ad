// Stand-in for androidx.fragment.app.FragmentPagerAdapter. The pager (ViewPager) has it add every
// page into the pager through the fragment manager.
package androidx.fragment.app;

import android.app.FragmentTransaction;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Adds the pages not yet added into the container, each under a tag of container and position; a page restored there under that tag is replaced. */
    public void addPages(ViewGroup container) {
        FragmentTransaction transaction = fragmentManager.manager.beginTransaction();
        for (int i = 0; i < getCount(); i++) {
            Fragment page = getItem(i);
            String tag = "android:switcher:" + container.getId() + ":" + i;
            android.app.Fragment old = fragmentManager.manager.findFragmentByTag(tag);
            if (old != null && old != page) transaction.remove(old);
            if (!page.isAdded()) transaction.add(container.getId(), page, tag);
        }
        transaction.commitNowAllowingStateLoss();
    }
}
