// Stand-in for androidx.fragment.app.Fragment, on the framework's android.app.Fragment: the
// framework's lifecycle calls reach the app's fragments' overrides directly.
package androidx.fragment.app;

import android.content.Context;

public class Fragment extends android.app.Fragment {
    /** getContext() under its minified name, still used by the premium checks. */
    public Context o() {
        return getContext();
    }
}
