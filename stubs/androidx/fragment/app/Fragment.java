// Stand-in for androidx.fragment.app.Fragment, on the framework's android.app.Fragment: the
// framework's lifecycle calls are handed on to the minified hooks that the app's fragments override
// (M onRequestPermissionsResult).
package androidx.fragment.app;

import android.content.Context;

public class Fragment extends android.app.Fragment {
    /** getContext() under its minified name, still used by the premium checks. */
    public Context o() {
        return getContext();
    }

    /** getString(int) under its minified name. */
    public String u(int resId) {
        return getString(resId);
    }

    public void M(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        M(requestCode, permissions, grantResults);
    }
}
