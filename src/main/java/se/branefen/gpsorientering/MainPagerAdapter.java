/*
 * Feeds the main screen's pager with fragments taken from the given list, and with tab titles for
 * maps, courses and results in that order. Position i pairs fragment i with title i, so the list
 * is meant to hold three fragments in that order, and getCount follows the list's size.
 */
package se.branefen.gpsorientering;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

final class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(MainActivity activity, FragmentManager fm, List fragments) {
        super(fm);
        titles = new String[] {activity.getString(R.string.mapsText), activity.getString(R.string.courseText), activity.getString(R.string.resultsText)};
        this.fragments = fragments;
    }

    private List fragments;

    @Override public final Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override public final int getCount() {
        return fragments.size();
    }

    @Override public final CharSequence getPageTitle(int position) {
        return titles[position];
    }

    final String[] titles;
}
