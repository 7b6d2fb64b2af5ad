// Stand-in for androidx.fragment.app.Fragment under its minified name k_2, which the premium pages
// (common.PremiumItem) still extend.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class k_2 extends Fragment {
    /** getActivity(). */
    public Activity i() {
        return getActivity();
    }

    /** onCreateView without its Bundle, under its minified name. */
    public View G(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return G(inflater, container);
    }
}
