/*
 * Tests the Strava screens against the local web stub: connecting through the browser and the
 * authorization redirect, refreshing an expired token, showing the athlete, disconnecting and
 * uploading a result GPX. Logins live in the default preferences as access token, refresh token
 * and expiry in seconds; storedLogin writes one that has already expired, so each screen must
 * refresh it first. Helpers build unique result files, open the upload screen once its athlete is
 * loaded, and read the answer dialog after pressing upload. The stub keeps uploaded files under
 * its store folder, where the upload test finds and compares them.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CloudTestSupport.local;
import static se.branefen.gpsorientering.CloudTestSupport.write;
import static se.branefen.gpsorientering.CourseFixture.click;
import static se.branefen.gpsorientering.CourseFixture.text;
import static se.branefen.gpsorientering.OmapsJobsTest.await;
import static se.branefen.gpsorientering.RaceFixture.open;

/** The Strava jobs: connect through the browser, the token refreshed, the athlete shown, disconnect, upload. */
@RunWith(RobolectricTestRunner.class)
public class StravaJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * The default preferences, where the screens keep the Strava tokens.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The property points the Firebase stub at a fresh temporary folder for each test before
        // WebStub starts answering the requests the screens make.
        System.setProperty("firebase.stub.dir", tmp.newFolder().getPath());
        webstub.WebStub.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A login stored earlier whose access token has run out: the screens refresh it first. */
    private void storedLogin(String refreshToken) {
        // The expiry is in seconds since the epoch and set 60 seconds back: with the clock at
        // 1,000,000 s it stores 999,940, already past.
        prefs.edit().putString("accessTokenStrava", "expired").putString("refreshTokenStrava", refreshToken)
                .putLong("accessTokenExpiresStrava", System.currentTimeMillis() / 1000 - 60).commit();
    }

    @Test
    public void connectThroughTheBrowserExchangesTheCode() throws Exception {
        StravaConnectionActivity connection = open(StravaConnectionActivity.class, new Intent(app, StravaConnectionActivity.class));
        assertEquals(app.getString(R.string.strava_not_logged_in), text(connection, R.id.strava_user));
        connection.findViewById(R.id.connect_user).performClick();
        ShadowActivity.IntentForResult toAuthorize = shadowOf(connection).getNextStartedActivityForResult();
        assertEquals(44, toAuthorize.requestCode);
        StravaAuthorizationActivity opener = open(StravaAuthorizationActivity.class, toAuthorize.intent);
        // The authorization screen opens the browser with an ACTION_VIEW intent and finishes
        // itself.
        Intent browser = shadowOf(opener).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(opener.isFinishing());
        // The test hands the connection screen a cancelled result, because the login arrives later
        // through the redirect.
        shadowOf(connection).receiveResult(toAuthorize.intent, Activity.RESULT_CANCELED, null);

        // The browser: the athlete approves at Strava, which redirects to the app's redirect URI.
        HttpURLConnection approve = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the 302 and its Location, the app's redirect URI, can be
        // read.
        approve.setInstanceFollowRedirects(false);
        assertEquals(302, approve.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(approve.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The redirect must resolve through the manifest's browsable filter to the same
        // authorization screen, which then exchanges the code.
        assertEquals(StravaAuthorizationActivity.class.getName(),
                app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        StravaAuthorizationActivity handler = open(StravaAuthorizationActivity.class, redirect);
        // The exchange runs in the background and the screen finishes when it is done.
        await(handler::isFinishing);
        assertEquals(app.getString(R.string.strava_connect_success), ShadowToast.getTextOfLatestToast());
        // A successful exchange stores an expiry more than an hour ahead.
        assertTrue(prefs.getLong("accessTokenExpiresStrava", 0) > System.currentTimeMillis() / 1000 + 3600);
        // The approval page once more (say, reloaded): its new code comes with a state already taken, and is refused.
        String accessToken = prefs.getString("accessTokenStrava", null);
        // Loading the approval page again gives a new code, but with a state the app has already
        // used.
        HttpURLConnection reload = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        reload.setInstanceFollowRedirects(false);
        StravaAuthorizationActivity late = open(StravaAuthorizationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(reload.getHeaderField("Location"))));
        await(late::isFinishing);
        assertEquals(app.getString(R.string.strava_connect_failed), ShadowToast.getTextOfLatestToast());
        // The refused answer leaves the stored token unchanged.
        assertEquals(accessToken, prefs.getString("accessTokenStrava", null));

        // The athlete is shown when the screen is opened again.
        StravaConnectionActivity again = open(StravaConnectionActivity.class, new Intent(app, StravaConnectionActivity.class));
        await(() -> text(again, R.id.strava_user).equals("Kalle Svensson"));
        // With a stored login the disconnect button is visible.
        assertEquals(View.VISIBLE, again.findViewById(R.id.disconnect_user).getVisibility());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheAthleteShown() throws Exception {
        storedLogin("kalle-refresh-0001");
        StravaConnectionActivity connection = open(StravaConnectionActivity.class, new Intent(app, StravaConnectionActivity.class));
        // The name appears only after the expired token was refreshed and the athlete fetched, so
        // this waits for both.
        await(() -> text(connection, R.id.strava_user).equals("Kalle Svensson"));
        assertNotEquals("expired", prefs.getString("accessTokenStrava", null));
        assertTrue(prefs.getLong("accessTokenExpiresStrava", 0) > System.currentTimeMillis() / 1000 + 3600);
        // The picture loads after the name, so the test waits again for it to show.
        await(() -> connection.userImageView.getVisibility() == View.VISIBLE);
        assertEquals(62, ((android.graphics.drawable.BitmapDrawable) connection.userImageView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void disconnectForgetsTheTokensAndOffersTheAuthorization() throws Exception {
        storedLogin("kalle-refresh-0001");
        StravaConnectionActivity connection = open(StravaConnectionActivity.class, new Intent(app, StravaConnectionActivity.class));
        await(() -> text(connection, R.id.strava_user).equals("Kalle Svensson"));
        connection.findViewById(R.id.disconnect_user).performClick();
        // Confirming the dialog clears both tokens and sends the user back to the authorization
        // page.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(prefs.getString("accessTokenStrava", null));
        assertNull(prefs.getString("refreshTokenStrava", null));
        assertEquals(app.getString(R.string.strava_not_logged_in), text(connection, R.id.strava_user));
        // The next start is the mobile authorize URL, so the user can connect again straight away.
        assertTrue(shadowOf(connection).getNextStartedActivity().getDataString().startsWith("https://www.strava.com/oauth/mobile/authorize"));
    }

    /** A result GPX under files/gpsorienteering/result/, unique so that the server has not seen it. */
    private String resultFile(boolean withPoints) throws Exception {
        // A random name keeps the server from seeing the same file twice across tests; the name is
        // also written into the GPX metadata so the stored copy can be found by content.
        String name = UUID.randomUUID() + ".gpx";
        // With points there are two track points one minute apart; without them the track segment
        // is empty.
        write(local("result/" + name), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><metadata><name>" + name
                + "</name></metadata><trk><trkseg>" + (withPoints ? "<trkpt lat=\"59.29\" lon=\"18.15\"><time>2024-05-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"59.291\" lon=\"18.151\"><time>2024-05-01T10:01:00Z</time></trkpt>" : "")
                + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        return name;
    }

    private StravaUploadActivity upload(String refreshToken, String file) throws Exception {
        storedLogin(refreshToken);
        StravaUploadActivity upload = open(StravaUploadActivity.class, new Intent(app, StravaUploadActivity.class)
                .putExtra("resultfile", file).putExtra("coursename", "Hellasgården röd"));
        // The screen is ready when it shows the athlete and has dismissed its progress dialog,
        // which covers the token refresh.
        await(() -> !text(upload, R.id.strava_user).isEmpty() && upload.progressDialog == null);
        return upload;
    }

    private static String uploadAnswer(StravaUploadActivity upload) throws Exception {
        // Reset so that the latest dialog is one opened by this upload.
        ShadowAlertDialog.reset();
        upload.findViewById(R.id.upload_result).performClick();
        // ProgressDialog is itself an AlertDialog, so it is excluded and the wait ends at the
        // answer dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void uploadSendsTheResultGpx() throws Exception {
        String file = resultFile(true);
        StravaUploadActivity upload = upload("kalle-refresh-0001", file);
        assertEquals("Kalle Svensson", text(upload, R.id.strava_user));
        assertEquals("Orienteering - Hellasgården röd", text(upload, R.id.name));
        // Choosing the ski activity must reach the server as sport type NordicSki.
        upload.activityGroup.check(R.id.activity_ski);
        assertEquals(app.getString(R.string.strava_upload_complete), uploadAnswer(upload));

        // The stub keeps each upload as a .gpx file plus a .json record with the same base name
        // under strava/uploads/4711.
        File[] kept = new File(webstub.WebStub.store(), "strava/uploads/4711").listFiles((d, n) -> n.endsWith(".gpx"));
        File sent = null;
        // The upload is found by the unique file name inside its GPX content.
        for (File f : kept)
            if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(file))
                sent = f;
        // The bytes sent equal the local result file.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(local("result/" + file).toPath()),
                Files.readAllBytes(sent.toPath())));
        JSONObject record = new JSONObject(new String(Files.readAllBytes(new File(sent.getPath().replace(".gpx", ".json")).toPath()), StandardCharsets.UTF_8));
        assertEquals("Orienteering - Hellasgården röd", record.getString("name"));
        assertEquals("NordicSki", record.getString("sport_type"));

        // OK closes the screen; the athlete stays connected.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(upload.isFinishing());
        assertTrue(prefs.getString("refreshTokenStrava", null) != null);
    }

    @Test
    public void uploadAnswerRules() throws Exception {
        // The same file twice: a duplicate.
        StravaUploadActivity kalle = upload("kalle-refresh-0001", resultFile(true));
        // A second press on the same screen uploads the same file again, which the server answers
        // as a duplicate.
        assertEquals(app.getString(R.string.strava_upload_complete), uploadAnswer(kalle));
        assertEquals(app.getString(R.string.strava_duplicate), uploadAnswer(kalle));
        // Another error is shown as the server words it.
        StravaUploadActivity empty = upload("kalle-refresh-0001", resultFile(false));
        // The server's error text is shown word for word.
        assertEquals("The file has no track points.", uploadAnswer(empty));
        // An answer without an error field (no write permission for this athlete): unexpected.
        StravaUploadActivity lisa = upload("lisa-refresh-0001", resultFile(true));
        // The lisa refresh token logs in a different athlete, whose upload answer has no error
        // field.
        assertEquals("Lisa Berg", text(lisa, R.id.strava_user));
        assertEquals(app.getString(R.string.strava_unexpected_server_response), uploadAnswer(lisa));
    }
}
