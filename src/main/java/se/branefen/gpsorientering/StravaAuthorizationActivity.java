/*
 * Runs both halves of the Strava OAuth login. When launched without a redirect, it builds the
 * authorize URL with a fresh random state saved by newState, opens it in the browser and finishes.
 * When launched by the /redirect_uri link, it compares the returned state with the saved one and
 * deletes the saved state. On a match it starts a StravaAuthTask against the token endpoint to
 * exchange the returned code; otherwise it shows a failure toast and finishes.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

public class StravaAuthorizationActivity extends AppCompatActivity {
    
    String authCode = "";
    ProgressDialog progressDialog;

    /** A new random state for an authorization request, kept until the redirect brings it back. */
    static String newState(Context context) {
        String state = java.util.UUID.randomUUID().toString();
        // commit writes synchronously, so the state is stored before the browser opens and the
        // redirect can find it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("stravaState", state).commit();
        return state;
    }
    
    /**
     * Finishes as soon as any activity it started returns, whatever the result.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
    
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.strava_authorize);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        // Each call changes only the bits in its mask, so the second call keeps the bit that the
        // first one set.
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);
        //handle the redirected URL that causes this activity to be launched
        Intent intent = getIntent ();
        if (intent != null) {
            Uri data = intent.getData ();
            if (data != null && data.getPath () != null && data.getPath().startsWith ("/redirect_uri")) {
                String state = data.getQueryParameter ("state");
                // Only the state of the last request is taken, and only once
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                String sentState = preferences.getString("stravaState", null);
                // The saved state is removed before the check, so a second redirect with the same
                // state finds null and is rejected.
                preferences.edit().remove("stravaState").commit();
                // With no pending request, sentState is null and equals fails, which leads to the
                // failure toast. A missing state parameter fails the same way.
                if (state != null && state.equals (sentState)) {
                    authCode = data.getQueryParameter ("code");
                    // A redirect that has the right state but no code parameter closes the
                    // activity without a message.
                    if (authCode == null) {
                        finish();
                    } else {
                        StravaAuthTask authTask = 
                                new StravaAuthTask(StravaAuthorizationActivity.this);
                        // The activity stays open while the task runs, because this branch does
                        // not call finish.
                        authTask.execute("https://www.strava.com/oauth/token");
                    }
                } else {
                    Toast.makeText(this, getString(R.string.strava_connect_failed),
                                    Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                //Open the Strava authorization page in the browser
                String uri = "https://www.strava.com/oauth/mobile/authorize";
                uri = Uri.parse(uri).buildUpon()
                        .appendQueryParameter("response_type", "code")
                        .appendQueryParameter("client_id", "YOUR_STRAVA_CLIENT_ID")
                        .appendQueryParameter("redirect_uri", "https://www.orienteering-app.example/redirect_uri")
                        .appendQueryParameter("scope", "activity:write,read")
                        .appendQueryParameter("state", newState(this))
                        .build().toString();
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(uri));
                startActivity(webIntent);
                finish();
            }
        } else {
            finish();
        }
    }
}
