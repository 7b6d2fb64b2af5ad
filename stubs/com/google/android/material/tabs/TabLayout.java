// Stand-in for com.google.android.material.tabs.TabLayout: a row of tab buttons, one per page of a
// ViewPager's adapter with the page title; selecting a tab (a click, or Tab.i()) switches the pager.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {
    private final List<Tab> tabs = new ArrayList<>();

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupWithViewPager(ViewPager pager) {
        removeAllViews();
        tabs.clear();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Tab tab = new Tab(pager, i);
            tabs.add(tab);
            addView(tab.button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        for (Tab tab : tabs) tab.mark(tab.position == pager.getCurrentItem());
    }

    /** setupWithViewPager under its minified name. */
    public void p(ViewPager pager) {
        setupWithViewPager(pager);
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    /** getTabAt under its minified name. */
    public Tab h(int index) {
        return getTabAt(index);
    }

    public final class Tab {
        final ViewPager pager;
        final int position;
        final Button button;

        Tab(ViewPager pager, int position) {
            this.pager = pager;
            this.position = position;
            button = new Button(getContext());
            button.setText(pager.getAdapter().getPageTitle(position));
            button.setOnClickListener(v -> i());
        }

        /** select(): shows this tab's page. */
        public void i() {
            pager.setCurrentItem(position);
            for (Tab tab : tabs) tab.mark(tab == this);
        }

        /** The selected tab is drawn full, the others faded. */
        void mark(boolean selected) {
            button.setSelected(selected);
            button.setAlpha(selected ? 1f : 0.5f);
        }
    }
}
