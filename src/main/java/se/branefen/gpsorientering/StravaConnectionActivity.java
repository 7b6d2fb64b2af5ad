/*
 * Shows whether the app holds Strava tokens and lets the user connect or disconnect.
 * refreshConnectionState reads the tokens and their expiry from the default shared preferences and
 * toggles the connect and disconnect buttons. It then starts either a token task or a fetch of
 * /athlete, and it runs on create, after any started activity returns, and after logout.
 * Disconnecting goes through a confirmation dialog whose positive button clears the stored tokens
 * and opens the authorize page with a new state from StravaAuthorizationActivity. Without a
 * network, the activity closes at once.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.mapimport.NetworkUtils;

public class StravaConnectionActivity extends AppCompatActivity {
    ProgressDialog progressDialog = null;
    TextView userNameView = null;
    private ImageButton connectButton = null;
    private Button disconnectButton = null;
    ImageView userImageView = null;
    /**
     * Copy of the stored access token, reloaded by refreshConnectionState and cleared by logout.
     */
    String accessToken = null;
    
    /**
     * Refresh the displayed page. Fetches the login status and in case we are logged in
     * updates the displayed user information.
     */
    final void refreshConnectionState() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        accessToken = preferences.getString("accessTokenStrava", null);
        String refreshToken = preferences.getString("refreshTokenStrava", null);
        long expireAccessToken = preferences.getLong("accessTokenExpiresStrava",0);
        // Both tokens must be present to count as connected; with only one, the screen shows the
        // not-logged-in state.
        if (accessToken != null && refreshToken != null) {
            connectButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.VISIBLE);
            // Expiry is stored in epoch seconds, so the clock is divided by 1000. A token that
            // expires within an hour gets replaced: for example, an expiry of now+1800 gives 1800
            // < 3600. A missing expiry reads as 0, which is far below the limit, so it also goes
            // to the token task.
            if (expireAccessToken - System.currentTimeMillis()/1000 < 3600) {
                // Get a new token
                MapDownloadOrTokenTask tokenTask = new MapDownloadOrTokenTask(this);
                // An empty argument is passed here; the URL-based athlete fetch runs only in the
                // other branch.
                tokenTask.execute("");
            } else {
                ProgressTask progressTask = new ProgressTask(StravaConnectionActivity.this);
                progressTask.execute("https://www.strava.com/api/v3/athlete");
            }
        } else {
            connectButton.setVisibility(View.VISIBLE);
            disconnectButton.setVisibility(View.GONE);
            userNameView.setText(getString(R.string.strava_not_logged_in));
            // The user picture is hidden whenever no complete login is stored.
            userImageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, including a cancel, re-reads the stored login so the buttons and name match
        // what is saved now.
        refreshConnectionState();
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           setContentView(R.layout.strava_connect);
           ActionBar actionBar = getSupportActionBar();
           actionBar.show();
           actionBar.setDisplayOptions(1, 1);
           actionBar.setDisplayOptions(2, 2);
           userNameView = (TextView) findViewById(R.id.strava_user);
           connectButton = (ImageButton) findViewById(R.id.connect_user);
           // Connect goes through StravaAuthorizationActivity (request 44), whose return
           // refreshes this screen; disconnect asks first (the dispatchers' Strava branches).
           connectButton.setOnClickListener(new ActivityClickListener2(this, 10));
           disconnectButton = (Button) findViewById(R.id.disconnect_user);
           disconnectButton.setOnClickListener(new ActionClickListener(this, 9));
           userImageView = (ImageView) findViewById(R.id.strava_user_image);
           userImageView.setVisibility(View.GONE);

           // Checked after the views are wired; without a network, a toast is shown and the
           // activity finishes before any Strava request.
           boolean isConnected = NetworkUtils.isNetworkAvailable(this);
           if (!isConnected) {
               Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
               finish();
           } else {
               refreshConnectionState();
           }
     }

    DialogInterface.OnClickListener logoutDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                                     final int which) {
                    // The positive button both disconnects and starts a new login with a fresh
                    // state. The negative button only closes the dialog.
                    switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    // logout
                    logout(StravaConnectionActivity.this);
                    // login
                    String uri = "https://www.strava.com/oauth/mobile/authorize";
                    uri = Uri.parse(uri).buildUpon()
                            .appendQueryParameter("response_type", "code")
                            .appendQueryParameter("client_id", "YOUR_STRAVA_CLIENT_ID")
                            .appendQueryParameter("redirect_uri", "https://www.orienteering-app.example/redirect_uri")
                            .appendQueryParameter("scope", "activity:write,read")
                            .appendQueryParameter("state", StravaAuthorizationActivity.newState(StravaConnectionActivity.this))
                            .build().toString();
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(uri));

                    // This activity stays open, and logout has already switched it to the
                    // not-connected view.
                    startActivity(webIntent);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;

                default:
                    break;
                }
                }
            };
    
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    // Cancelling with back or an outside touch only dismisses the dialog.
                    dialogInterface.dismiss();
                } 
            };

    /**
     * Removes the saved login data
     */
    static void logout(final StravaConnectionActivity stravaConnectionActivity) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(stravaConnectionActivity);
        SharedPreferences.Editor editor = preferences.edit();
        // A null value in putString acts as remove, so the keys read back as null and
        // refreshConnectionState shows the connect button.
        editor.putString("accessTokenStrava", null);
        editor.putString("refreshTokenStrava", null);
        editor.putLong("accessTokenExpiresStrava", 0);
        // commit is synchronous, so the refresh below already reads the cleared values.
        editor.commit();
        stravaConnectionActivity.accessToken = null;
        stravaConnectionActivity.refreshConnectionState();
   }
   
   View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // login
            String uri = "https://www.strava.com/oauth/mobile/authorize";
            uri = Uri.parse(uri).buildUpon()
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", "YOUR_STRAVA_CLIENT_ID")
                    .appendQueryParameter("redirect_uri", "https://www.orienteering-app.example/redirect_uri")
                    .appendQueryParameter("scope", "activity:write,read")
                    .appendQueryParameter("state", StravaAuthorizationActivity.newState(StravaConnectionActivity.this))
                    .build().toString();
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(uri));
            startActivity(webIntent);
        }
   };
   
   View.OnClickListener disconnectClickListener = new View.OnClickListener() {
       @Override
       public void onClick(final View v) {
           AlertDialog alertDialog = new AlertDialog.
                   Builder(StravaConnectionActivity.this).create();
           alertDialog.setTitle(getString(R.string.strava_disconnect));
           alertDialog.setMessage(getString(R.string.strava_disconnect) + "?");
           // Both buttons share logoutDialogListener, which tells them apart by its which
           // argument.
           alertDialog.setCancelable(true);
           alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
                   getString(R.string.strava_disconnect), logoutDialogListener);
           alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                   getString(R.string.cancel), logoutDialogListener);
           alertDialog.show();
       }
  };

}
