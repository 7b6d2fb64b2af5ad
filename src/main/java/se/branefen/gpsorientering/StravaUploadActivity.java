/*
 * Uploads a finished course result file to Strava under a name and activity type that the user
 * chooses. onCreate reads the result file path and course name from the launching intent, prefills
 * the name and selects run. When a network is available, it calls refreshLoginState, which shows
 * the upload or connect button from the stored tokens and starts a token task or an athlete fetch.
 * showAthleteName shows the fetched athlete's name and clears the login when the JSON cannot be
 * used. The connect button asks before clearing the login and opening the authorize page, and the
 * upload button starts a StravaUploadTask behind a progress dialog.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.mapimport.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StravaUploadActivity extends AppCompatActivity {
    /**
     * Stays null until an upload is started from the upload button.
     */
    ProgressDialog progressDialog = null;
    EditText nameEditText = null;
    RadioGroup activityGroup;
    private TextView userNameView = null;
    private Button uploadButton = null;
    private ImageButton connectButton = null;
    /**
     * Path taken from the resultfile extra and handed to the upload task.
     */
    String resultFile = "";
    String accessToken = null;

    /**
     * Shows the athlete's name from the given JSON, or clears the login if it can't be parsed.
     */
    static void showAthleteName(final StravaUploadActivity activity, final String json) {
        try {
            JSONObject athlete = new JSONObject(json);
            // For example, firstname "A" and lastname "B" display as "A B".
            String fullName = athlete.getString("firstname") + " " + athlete.getString("lastname");
            activity.userNameView.setText(fullName);
        } catch (JSONException e) {
            activity.clearStravaLogin();
        }
    }
    
    /**
     * Refresh the displayed page. Fetches the login status and in case we are logged in
     * updates the displayed user information.
     */
    final void refreshLoginState() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        accessToken = preferences.getString("accessTokenStrava", null);

        String refreshToken = preferences.getString("refreshTokenStrava", null);
        long expireAccessToken = preferences.getLong("accessTokenExpiresStrava",0);
        // Both tokens are needed; otherwise the upload button is hidden and connect is offered.
        if (accessToken != null && refreshToken != null) {
            uploadButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
            // Expiry is in epoch seconds. A token with under 3600 s left, or a missing expiry read
            // as 0, goes to the token task instead of the athlete fetch.
            if (expireAccessToken - System.currentTimeMillis()/1000 < 3600) {
                // Get a new token
                ActivityTask actTask = new ActivityTask(this);
                actTask.execute("");
            } else {
                StravaDataFetchTask progressTask = new StravaDataFetchTask(this);
                progressTask.execute("https://www.strava.com/api/v3/athlete");
            }
        } else {
            userNameView.setText(R.string.strava_not_logged_in);
            uploadButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-reads the login after any started activity returns, whatever its result.
        refreshLoginState();
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           setContentView(R.layout.strava_upload);
           ActionBar actionBar = getSupportActionBar();
           actionBar.show();
           actionBar.setDisplayOptions(1, 1);
           actionBar.setDisplayOptions(2, 2);
           // The launching intent must carry extras, because resultfile and coursename are read
           // from them directly.
           Bundle mapBundle = getIntent().getExtras();
           resultFile = mapBundle.getString("resultfile");
           userNameView = (TextView) findViewById(R.id.strava_user);
           nameEditText = (EditText) findViewById(R.id.name);
           String courseName = mapBundle.getString("coursename");
           // The default name joins the localised word for orienteering and the course name with "
           // - " between them.
           nameEditText.setText(getString(R.string.orienteering) + " - " + courseName);
           uploadButton = (Button) findViewById(R.id.upload_result);
           uploadButton.setOnClickListener(uploadClickListener);
           connectButton = (ImageButton) findViewById(R.id.connect_user);
           connectButton.setOnClickListener(connectClickListener);
           activityGroup = (RadioGroup) findViewById(R.id.strava_activity);
           // Run is preselected, which matches the fallback type used at upload.
           activityGroup.check(R.id.activity_run);

           // Without a network, a toast is shown and the activity finishes before any Strava call.
           boolean isConnected = NetworkUtils.isNetworkAvailable(this);
           if (!isConnected) {
               Toast.makeText(getApplicationContext(), 
                       getString(R.string.no_network), Toast.LENGTH_SHORT).show();
               finish();
           } else {
               refreshLoginState();
           }
     }

    DialogInterface.OnClickListener logoutDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                                     final int which) {
                    switch (which){
                // The positive button clears the stored login and opens the authorize page with a
                // fresh state. The negative button only closes the dialog.
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    // logout
                    clearStravaLogin();
                    // login
                    String uri = "https://www.strava.com/oauth/mobile/authorize";
                    uri = Uri.parse(uri).buildUpon()
                            .appendQueryParameter("response_type", "code")
                            .appendQueryParameter("client_id", "YOUR_STRAVA_CLIENT_ID")
                            .appendQueryParameter("redirect_uri", "https://www.orienteering-app.example/redirect_uri")
                            .appendQueryParameter("scope", "activity:write,read")
                            .appendQueryParameter("state", StravaAuthorizationActivity.newState(StravaUploadActivity.this))
                            .build().toString();
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(uri));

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
                    // Used by the upload progress dialog, where cancelling only dismisses the
                    // dialog.
                    dialogInterface.dismiss();
                } 
            };
        
            /**
             * Removes the saved login data
             */
           final void clearStravaLogin() {
                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("accessTokenStrava", null);
                editor.putString("refreshTokenStrava", null);
                editor.putLong("accessTokenExpiresStrava", 0);
                // commit is synchronous, so refreshLoginState below reads the cleared values; a
                // null passed to putString removes the key.
                editor.commit();
                accessToken = null;
                // With the tokens gone, this takes the not-logged-in branch, so reaching it from
                // showAthleteName does not loop.
                refreshLoginState();
           }
           
           View.OnClickListener connectClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Ask if logout or login
                           AlertDialog alertDialog = new AlertDialog.
                                   Builder(StravaUploadActivity.this).create();
                           alertDialog.setTitle(getString(R.string.strava_disconnect));
                           alertDialog.setMessage(getString(R.string.strava_disconnect) + "?");
                           alertDialog.setCancelable(true);
                           alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
                                   getString(R.string.strava_disconnect), logoutDialogListener);
                           // Both buttons go to logoutDialogListener, which branches on the button
                           // that was pressed.
                           alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                    getString(R.string.cancel), logoutDialogListener);
                           alertDialog.show();
                }
           };
           
           View.OnClickListener uploadClickListener = new View.OnClickListener() {
                @Override
               public void onClick(final View v) {
                   String type;
                   // Any checked id other than the run or bike button, including no selection
                   // (-1), falls back to run.
                   switch (activityGroup.getCheckedRadioButtonId()) {
                       case R.id.activity_run:
                           type= "run";
                           break;
                       case R.id.activity_bike:
                           type= "ride";
                           break;
                       default:
                           type= "run";
                           break;
                   }

                   // Upload the result to Strava
                   progressDialog = ProgressDialog.show(StravaUploadActivity.this,
                           getString(R.string.strava_upload),
                           getString(R.string.strava_upload_inprogress), true, true,
                       cancelListener);
                   // The progress dialog above is indeterminate and cancellable. The task receives
                   // the upload endpoint, the file path, the edited name and the type as four
                   // string arguments in that order.
                   StravaUploadTask uploadTask =
                           new StravaUploadTask(StravaUploadActivity.this);
                   uploadTask.execute("https://www.strava.com/api/v3/uploads", 
                           resultFile, nameEditText.getText().toString(), type);
               }
          };
}
