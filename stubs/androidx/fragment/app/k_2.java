// Stand-in for androidx.fragment.app.Fragment under its minified name k_2, which the premium pages
// (common.PremiumItem) still extend.
package androidx.fragment.app;

import android.app.Activity;

public class k_2 extends Fragment {
    /** getActivity(). */
    public Activity i() {
        return getActivity();
    }
}
