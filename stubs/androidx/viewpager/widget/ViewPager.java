// Stand-in for androidx.viewpager.widget.ViewPager: a FrameLayout that holds its adapter's pages
// (fragments added into it through the fragment manager, see FragmentPagerAdapter) and shows one
// at a time; the tabs (TabLayout) switch the current page.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentPagerAdapter;

public class ViewPager extends FrameLayout {
    private FragmentPagerAdapter adapter;
    private int currentItem;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
        if (getId() == NO_ID) setId(generateViewId());
        adapter.addPages(this);
        setCurrentItem(0);
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        for (int i = 0; i < getChildCount(); i++) showIfCurrent(getChildAt(i));
    }

    /** A page's view comes in when its fragment creates it; only the current page's is shown. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showIfCurrent(child);
    }

    private void showIfCurrent(View child) {
        boolean current = adapter != null && currentItem < adapter.getCount() && child == adapter.getItem(currentItem).getView();
        child.setVisibility(current ? VISIBLE : GONE);
    }
}
