/*
 * Walks through the screens a user sees at launch. It starts the launcher activity, idles the main
 * looper, prints each screen's visible texts, saves a PNG of it and then opens the next activity
 * that screen started. The walk stops after ten screens. The web stub and the server version node
 * are set up before the first screen. collect gathers the texts depth first through the view tree.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the manifest's launcher activity under Robolectric, follows each activity that is
 * started, prints each screen's class and visible texts and saves a PNG of each under target/screens/.
 * Run: mvn -q -Dtest=AppStart test   (-Dstart.username=NAME starts with a stored username)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // An empty property, the default, means no username is stored.
        String username = System.getProperty("start.username", "");
        if (!username.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", username).commit();
        }
        webstub.WebStub.start();
        // The server's own node that the start reads: the version that this app still supports.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("system").child("server_version").setValue(5);
        ShadowLooper.idleMainLooper();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        // The loop ends when a screen starts nothing or after ten screens, so screens that keep
        // starting others cannot loop forever.
        for (int n = 1; intent != null && n <= 10; n++) {
            // The class comes from the intent's component, so each screen is built from the exact
            // intent it was started with.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Idling after setup lets work posted during creation update the views before they are
            // read and drawn.
            ShadowLooper.idleMainLooper();
            Activity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            System.out.println("== screen " + n + ": " + type.getName());
            for (String t : texts) System.out.println("   " + t);
            Bitmap bitmap = RaceFixture.draw(activity);
            // Files are named by screen number and simple class name, e.g. screen 2 of
            // MainActivity gives "2-MainActivity.png"; a rerun overwrites them.
            try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + type.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Only the first activity a screen started is followed; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone skips its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Null and empty texts are left out.
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
