package se.branefen.gpsorientering;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry screen. Both buttons open SynchronizeAtStartActivity and finish this screen.
 */
public class WelcomeActivity extends AppCompatActivity {

    EditText usernameEdit = null;

    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(WelcomeActivity.this, SynchronizeAtStartActivity.class));
            finish();
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(WelcomeActivity.this, SynchronizeAtStartActivity.class));
            finish();
        }
    };

    /**
     * Moves on only once a non-empty "username" preference exists. The request and result codes
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String username = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("username", "");
        if (!username.equals("")) {
            startActivity(new Intent(this, SynchronizeAtStartActivity.class));
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        androidx.appcompat.app.c_2 delegate = z();
        delegate.a();
        androidx.appcompat.app.u0_2 delegateImpl = (androidx.appcompat.app.u0_2) delegate;
        delegateImpl.l(1, 1);
        delegateImpl.l(2, 2);

        Button loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(loginListener);

        Button okButton = (Button) findViewById(R.id.okbutton);
        okButton.setOnClickListener(okListener);

        usernameEdit = (EditText)
                findViewById(R.id.username);
    }

}
