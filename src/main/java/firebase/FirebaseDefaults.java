package firebase;

import com.google.firebase.FirebaseApp;

/**
 * The default Firebase app that the Firebase services are called for.
 */
public final class FirebaseDefaults {

	private FirebaseDefaults() {
	}

	public static FirebaseApp getApp() {
		return FirebaseApp.getInstance();
	}
}
