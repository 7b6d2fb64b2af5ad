/*
 * Shows the help layout with the app name and installed version as the title, enables two
 * action-bar display options, and makes the privacy link text clickable.
 */
package se.branefen.gpsorientering;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

public class HelpActivity extends AppCompatActivity {

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		PackageManager manager = getPackageManager();
		PackageInfo info;
		// If the package lookup fails, only the stack trace is printed and the title keeps its
		// default.
		try {
			info = manager.getPackageInfo(getPackageName(),0);
			String version = info.versionName;
			setTitle(getString(R.string.app_name) + " v. " + version);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		// Each call passes the same value as options and mask, so it turns on that single flag and
		// leaves the other display flags unchanged.
		actionBar.setDisplayOptions(1, 1);
		actionBar.setDisplayOptions(2, 2);
		TextView linkTextView = findViewById(R.id.privacy_link);
		// LinkMovementMethod makes links inside the text respond to taps.
		linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
