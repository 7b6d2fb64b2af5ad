package permission;

import android.app.Activity;
import android.os.Build;

/**
 * Asks the user for runtime permissions; the answer comes to the activity's
 * onRequestPermissionsResult. Before Android 6 the permissions are granted at install.
 */
public final class PermissionHelper {

	private PermissionHelper() {
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(permissions, requestCode);
		}
	}
}
