/*
 * Backs a view pager with a fixed list of fragments: the page count is the list size and page n is
 * element n, cast to Fragment.
 */
package se.branefen.gpsorientering;

import java.util.List;

final class FragmentListPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
   /**
    * Held by reference, not copied; every element must be a Fragment.
    */
   private List fragments;

   @Override
   public final int getCount() {
      return this.fragments.size();
   }

   @Override
   public final androidx.fragment.app.Fragment getItem(int position) {
      return (androidx.fragment.app.Fragment) this.fragments.get(position);
   }

   public FragmentListPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager, List fragments) {
      super(fragmentManager);
      this.fragments = fragments;
   }
}
