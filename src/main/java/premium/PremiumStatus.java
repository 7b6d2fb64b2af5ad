package premium;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;

import java.io.File;

import app.mapimport.GpxFileFilter;

/**
 * The user's state: the login state from Firebase Auth, the premium state as the user's "account"
 * node last gave it (kept in the preferences), and the ongoing race of a course.
 */
public final class PremiumStatus {

	private PremiumStatus() {
	}

	/**
	 * 0 when nobody is logged in, 1 for an anonymous (guest) user and 2 for a registered user.
	 */
	public static int getLoginState() {
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user == null) {
			return 0;
		}
		return user.isAnonymous() ? 1 : 2;
	}

	/**
	 * True when the stored account data gave premium and its expire time, if any, has not passed.
	 */
	public static boolean isPremium(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long expireTime = prefs.getLong("premium_expire_time", -1);
		return prefs.getBoolean("premium_account", false)
				&& (expireTime <= 0 || expireTime > System.currentTimeMillis());
	}

	/**
	 * Stores the premium state of a snapshot of users/<uid>/account. The type "premium", or a
	 * "registered" account with paid_android set, is premium; expire_time is in milliseconds.
	 */
	public static void update(Context context, DataSnapshot account) {
		boolean paidAndroid = Boolean.TRUE.equals(account.child("paid_android").getValue());
		Object type = account.child("type").getValue();
		Object expireTime = account.child("expire_time").getValue();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("premium_account", "premium".equals(type) || (paidAndroid && "registered".equals(type)))
				.putBoolean("premium_paid_android", paidAndroid)
				.putLong("premium_expire_time", expireTime instanceof Number ? ((Number) expireTime).longValue() : -1)
				.commit();
	}

	/**
	 * Clears the stored premium state, on logout and when the account is deleted.
	 */
	public static void reset(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove("premium_account")
				.remove("premium_paid_android")
				.remove("premium_expire_time")
				.commit();
	}

	/**
	 * The GPX file of the course's ongoing race in gpsorienteering/ongoing_races/<course id>, the
	 * latest one if there are several, or "" when there is none.
	 */
	public static String ongoingFileName(Context context, String courseId) {
		File folder = new File(context.getFilesDir(), "/gpsorienteering/ongoing_races/" + courseId);
		File[] files = folder.listFiles(new GpxFileFilter("gpx"));
		File latest = null;
		if (files != null) {
			for (File file : files) {
				if (latest == null || file.lastModified() > latest.lastModified()) {
					latest = file;
				}
			}
		}
		return latest == null ? "" : latest.getName();
	}

	public static boolean hasOngoingRace(Context context, String courseId) {
		return !ongoingFileName(context, courseId).equals("");
	}
}
