/*
 * Sends a request to delete an item stored on the server under the signed-in user. onCreate checks
 * the network, the Firebase login and whether the server can be reached; if any check fails it
 * shows a message and finishes. It then reads the item description from the extras and builds the
 * base path and published folder from the item type and private flag. Without a prompt, the submit
 * step starts at once.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.mapimport.NetworkUtils;

public class FileDeleteOnServerActivity extends Activity {
    private Button cancelButton = null;
    private Button submitButton = null;
    
    boolean isPrivate = false;
    int itemType;
    String basePath = "";
    /**
     * "undefined" stays in place for private items and for item types not handled by the switch.
     */
    String publishedFolder = "undefined";
    String userId = "undefined";
    String idCode;
    String subfolder;
    private boolean promptUser = false;
    ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_delete);

        // The checks run in this order and each one returns early. The user id is set only after
        // login is confirmed, because the private paths need it.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Context context = getApplicationContext();
            CharSequence msg = getString(R.string.no_network);
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.show();
            finish();
            return;
        }
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            Context context = getApplicationContext();
            CharSequence msg = getString(R.string.user_not_logged_in);
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.show();
            finish();
            return;
        } else {
            userId = currentUser.getUid();
        }
        if (!NetworkUtils.isServerReachable()) {
            Context context = getApplicationContext();
            CharSequence eMsg = getString(R.string.failed_to_connect_to_server);
            Toast toast = Toast.makeText(context, eMsg, Toast.LENGTH_SHORT);
            toast.show();
            finish();
            return;
        }

        // Extras are read only after the checks pass; the intent must carry them.
        Bundle extras = getIntent().getExtras();
        isPrivate = extras.getBoolean("private");
        itemType = extras.getInt("itemtype");
        idCode = extras.getString("idcode");
        subfolder = extras.getString("subfolder");
        promptUser = extras.getBoolean("prompt_user");
        
        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelListener);
        submitButton = findViewById(R.id.submit_request);
        submitButton.setOnClickListener(submitListener);

        // Types 8, 4 and 12 choose courses, maps and results. Private items go under a folder
        // named by the user id, while others use the protected path plus a published folder name.
        // Any other type leaves basePath empty.
        switch (itemType) {
            case 8:
                if (isPrivate) {
                    basePath = "privatecourses/"+userId+"/";
                } else {
                	basePath = "protectedcourses/";
                    publishedFolder = "published_courses";
                }
                break;
            case 4:
                if (isPrivate) {
                    basePath = "privatemaps/"+userId+"/";
                } else {
                	basePath = "protectedmaps/";
                    publishedFolder = "published_maps";
                }
                break;
            case 12:
                if (isPrivate) {
                    basePath = "privateresult/"+userId+"/";
                } else {
                    basePath = "protectedresult/";
                    publishedFolder = "published_results";
                }
                break;
                
        }
        // With prompt_user false, both buttons are hidden and submit is clicked in code.
        // performClick still calls the listener on a hidden button.
        if (!promptUser) {
            cancelButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            submitButton.performClick();
        }
    }

    /**
     * The cancel and submit actions, and the dialog cancel listener, are helper objects given this
     * activity and a number.
     */
    private View.OnClickListener cancelListener = new ButtonClickListener(this, 5);
    private View.OnClickListener submitListener = new ClickDispatcher(this, 4);
    
	DialogInterface.OnCancelListener cancelDialogListener = new CancelDialogListener(this, 0);		
}
