/*
 * Checks with Robolectric that the server counts as reachable only with a network, a server
 * version that has been read and is not newer than the app's, and maintenance off.
 */
package app.mapimport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void serverNeedsNetworkASupportedVersionAndNoMaintenance() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(NetworkUtils.isNetworkAvailable(context));
        NetworkUtils.setServerMaintenance(false);
        NetworkUtils.setServerVersion(-1);
        assertFalse("not read yet", NetworkUtils.isServerReachable());
        NetworkUtils.setServerVersion(5);
        // Version 5 makes all four checks pass; the next step shows that 6 is refused.
        assertTrue(NetworkUtils.isOnline() && NetworkUtils.isSyncAvailable() && NetworkUtils.isUploadAllowed(context));
        NetworkUtils.setServerVersion(6);
        assertFalse("newer than the app", NetworkUtils.isServerReachable());
        NetworkUtils.setServerVersion(5);
        NetworkUtils.setServerMaintenance(true);
        assertFalse("maintenance", NetworkUtils.isOnline());
        NetworkUtils.setServerMaintenance(false);

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network both checks fail, even though version 5 and no maintenance are
        // still set.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable());
        assertFalse(NetworkUtils.isServerReachable());
        // The version is static state, so it is set back to -1 for later tests.
        NetworkUtils.setServerVersion(-1);
    }
}
