package se.branefen.gpsorientering;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.k_2;
import androidx.fragment.app.FragmentManager;

import java.util.List;

final class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(MainActivity activity, FragmentManager fm, List fragments) {
        super(fm);
        String[] tab_mame = {activity.getString(R.string.mapsText), activity.getString(R.string.courseText), activity.getString(R.string.resultsText)};
        titles = tab_mame;
        this.fragments = fragments;
    }

    private List fragments;

    @Override public final k_2 getItem(int position) {
        return (k_2) fragments.get(position);
    }

    @Override public final int getCount() {
        return fragments.size();
    }

    @Override public final CharSequence getPageTitle(int position) {
        return titles[position];
    }

    final String[] titles;
}
