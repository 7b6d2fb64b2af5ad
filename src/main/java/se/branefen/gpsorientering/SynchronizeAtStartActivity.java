package se.branefen.gpsorientering;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.mapimport.NetworkUtils;

import premium.PremiumStatus;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.f_2;

/**
 * Activity shown at start of the app. Synchronizes the device when needed
 * before the main activity is started.
*/
public class SynchronizeAtStartActivity extends AppCompatActivity {
    
    private int startStatus = 0;

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /* Start main activity */
        Intent myIntent = new Intent(this, MainActivity.class);
        startActivity(myIntent);
        finish();
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        startStatus  = PremiumStatus.getLoginState();
        if (startStatus == 1) {
            // Users created before the cutoff time get paid_android set to true
            FirebaseUser user = FirebaseAuth.getInstance().e();
            if (user != null) {
                long creationTime = user.q().i();
                if (creationTime < 1712008799000L) {
                    String userId = user.B();
                    f_2.b().c().i("users").i(userId).i("account").i("paid_android").k(Boolean.TRUE);
                }
            }
        }
       /* Synchronize the device only when the network and synchronization are available */
        if (startStatus == 2 && NetworkUtils.isNetworkAvailable(getApplicationContext()) &&
                                     NetworkUtils.isSyncAvailable()) {
            Intent myIntent = new Intent(this, SynchronizeDeviceActivity.class);
            startActivityForResult(myIntent, 54);
        } else {
          /* Start main activity */
            Intent myIntent = new Intent(this, MainActivity.class);
            startActivity(myIntent);
            finish();
       }
    }
}
