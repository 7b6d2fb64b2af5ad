package app.mapimport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from the ConnectivityManager, and the server state that the start screen reads
 * from the database's "system" node. The calls without a context use the application context of
 * the last call that had one (GpsOrienteringMain checks the network before the server state is
 * read).
 */
public final class NetworkUtils {

	/** The newest server version this app works with; a newer server asks for an app update. */
	public static final int SUPPORTED_SERVER_VERSION = 5;

	/** -1 until the server version has been read. */
	private static int serverVersion = -1;
	private static boolean serverMaintenance = false;
	private static Context appContext;

	private NetworkUtils() {
	}

	public static boolean isNetworkAvailable(Context context) {
		appContext = context.getApplicationContext();
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkAvailable() {
		return appContext != null && isNetworkAvailable(appContext);
	}

	public static boolean isOnline(Context context) {
		return isNetworkAvailable(context);
	}

	/**
	 * True when the network is up and the server answered with a supported version and no
	 * maintenance.
	 */
	public static boolean isServerReachable() {
		return isNetworkAvailable() && serverVersion >= 0 && serverVersion <= SUPPORTED_SERVER_VERSION
				&& !serverMaintenance;
	}

	public static boolean isOnline() {
		return isServerReachable();
	}

	public static boolean isServerAvailable() {
		return isServerReachable();
	}

	public static boolean isSyncAvailable() {
		return isServerReachable();
	}

	public static boolean isUploadAllowed(Context context) {
		return isNetworkAvailable(context) && isServerReachable();
	}

	public static void setServerVersion(int version) {
		serverVersion = version;
	}

	public static void setServerMaintenance(Boolean maintenance) {
		serverMaintenance = maintenance.booleanValue();
	}
}
