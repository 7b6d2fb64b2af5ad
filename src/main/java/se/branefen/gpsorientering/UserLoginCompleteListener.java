package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

final class UserLoginCompleteListener implements OnCompleteListener {

    @Override public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            // Get user name from email
            int end = ((UserAccountActivity)owner.act2).userEmail.indexOf('@');
            if (end == -1)
                end = ((UserAccountActivity) owner.act2).userEmail.length();
            final String user_name = ((UserAccountActivity)owner.act2).userEmail.substring(0, end);

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(((UserAccountActivity) owner.act2).getApplicationContext()).edit();
            edit.putString("user_email", ((UserAccountActivity) owner.act2).userEmail);
            edit.putString("username", user_name);
            edit.commit();

            final String user = FirebaseAuth.getInstance().e().B();
            final com.google.firebase.database.f_2 database = com.google.firebase.database.f_2.b();
            ((UserAccountActivity)owner.act2).databaseRef = database.d("users/" + user + "/persondata");
            ((UserAccountActivity)owner.act2).databaseListener = new ObjectCallback(this, 2);

            ((UserAccountActivity)owner.act2).databaseRef.a(((UserAccountActivity)owner.act2).databaseListener);

        } else {
            ((UserAccountActivity)owner.act2).hideProgress();
            Toast.makeText((UserAccountActivity)(owner.act2), R.string.authentication_failed, Toast.LENGTH_SHORT).show();
        }
    }

    final ClickDispatcher owner;

    UserLoginCompleteListener(ClickDispatcher o) {
        super();
        owner = o;
    }
}
