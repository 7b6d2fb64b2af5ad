// Stand-in for androidx.appcompat.app.WindowDecorActionBar: the one concrete action bar that
// AppCompatActivity hands out, so every name of the chain in AppCompatDelegate casts to it.
package androidx.appcompat.app;

import android.app.Activity;

public class WindowDecorActionBar extends AppCompatDelegateImpl {
    public WindowDecorActionBar(Activity activity) {
        super(activity);
    }
}
