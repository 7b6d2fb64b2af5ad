// Stand-in for androidx.appcompat.app.AppCompatDelegateImpl: LivetrackActivity's name for the value
// of getSupportActionBar(), on which it calls setDisplayOptions(options, mask); see
// AppCompatDelegate.
package androidx.appcompat.app;

import android.app.Activity;

public abstract class AppCompatDelegateImpl extends u0_2 {
    AppCompatDelegateImpl(Activity activity) {
        super(activity);
    }
}
