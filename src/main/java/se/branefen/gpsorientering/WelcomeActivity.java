/*
 * Entry screen with a name field and two buttons whose click handlers are built from other classes
 * with this activity and a number. When any launched activity returns, the stored username decides
 * the next step: once one is set, SynchronizeAtStartActivity starts and this screen closes, and
 * with no name saved it stays open.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry screen. "login" opens the account screen to log in (ButtonClickListener's default); "ok"
 * checks the typed name and logs in with it (ButtonClickListener2's default). Both come back
 * under request 53.
 */
public class WelcomeActivity extends AppCompatActivity {

    EditText usernameEdit = null;

    View.OnClickListener loginListener = new ButtonClickListener(this, 11);

    View.OnClickListener okListener = new ButtonClickListener2(this, 12);

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request and result codes are ignored; only whether a username has been stored decides
        // the next step.
        String username = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("username", "");
        // An empty name, as after a cancelled login, keeps the welcome screen so the user can try
        // again.
        if (!username.equals("")) {
            startActivity(new Intent(this, SynchronizeAtStartActivity.class));
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        Button loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(loginListener);

        Button okButton = (Button) findViewById(R.id.okbutton);
        okButton.setOnClickListener(okListener);

        usernameEdit = (EditText)
                findViewById(R.id.username);
    }

}
