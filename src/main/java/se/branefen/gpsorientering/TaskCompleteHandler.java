/*
 * Completion callback for Firebase tasks, shared by two flows through an owner object and a kind.
 * Kind 0 reports whether an e-mail to the user's address was sent, reaching every view through the
 * owner's activity. Every other kind completes an account deletion. On success it clears local
 * files, the stored username and e-mail, and premium status, then closes the screen. On failure it
 * hides progress and shows an error.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;

import premium.PremiumStatus;

final class TaskCompleteHandler implements OnCompleteListener {
	
	public final int kind;	
	/**
	 * Cast per kind: a LogoutClickListener for kind 0, and otherwise an ActionClickListener whose
	 * target is a UserDeleteAccountActivity.
	 */
	final Object owner;

	@Override
	public final void onComplete(Task task) {
		
		switch (kind) {
		case 0: {
	    //------- e-mail sending result -----
	    	if (task.isSuccessful()) {
	    		// The dialog title reuses the activity's title view text, and the message names
	    		// the address the mail was sent to.
	    		new AlertDialog.Builder(((LogoutClickListener)owner).activity)
	    		.setTitle(((LogoutClickListener)owner).activity.titleView.getText().toString())
	    		.setMessage(((LogoutClickListener)owner).
	    				activity.getString(R.string.email_sent_to) + " " +
	    				((LogoutClickListener)owner).activity.userEmail)
	    				.setNegativeButton(((LogoutClickListener)owner).activity.getString(R.string.ok), null)
	    				.show();
	    	} else {
	    		// An auth failure is cast to FirebaseAuthException to read its code. User-not-found
	    		// gets a localized message; any other failure shows the exception's own message.
	    		String error = task.getException() instanceof FirebaseAuthException
	    				? ((FirebaseAuthException) task.getException()).getErrorCode() : "";
	    		if (error.equals("ERROR_USER_NOT_FOUND")){
	    			Toast.makeText(((LogoutClickListener)owner).activity.getApplicationContext(), 
	    					((LogoutClickListener)owner).activity.getString(R.string.user_not_found),
	    					Toast.LENGTH_SHORT).show();
	    		} else {
	    			error = task.getException().getLocalizedMessage();
	    			Toast.makeText(((LogoutClickListener)owner).activity.getApplicationContext(), error,
	    					Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    	break;
		}
		default: {
	    //------- delete user account -------
	    	if (task.isSuccessful()) {
	    		FirebaseUser user = 
	    				((UserDeleteAccountActivity)
	    				((ActionClickListener)owner).target).auth.getCurrentUser();
		    	FirebaseAuth.getInstance(user.F()).o(user);
		    	// Cleanup runs in a fixed order: local files, then username and e-mail stored as
		    	// empty strings, then premium status. The activity finishes only after all of
		    	// these.
		    	SynchronizeDeviceActivity.clearLocalFiles((UserDeleteAccountActivity)
		    			((ActionClickListener)owner).target);
				//Clear old user info
				Context context = ((UserDeleteAccountActivity)
						((ActionClickListener)owner).target).getApplicationContext();
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context); 		
				SharedPreferences.Editor editor = sharedPref.edit();		
				editor.putString("username", "");
				editor.putString("user_email", "");
				editor.commit();
		    	PremiumStatus.reset((UserDeleteAccountActivity)
		    			((ActionClickListener)owner).target);
		    	((UserDeleteAccountActivity)
		    			((ActionClickListener)owner).target).finish();
	    	} else {
	    		((UserDeleteAccountActivity)
	    			((ActionClickListener)owner).target).hideProgress();
	    		// On failure, the progress is hidden and the activity stays open with a long
	    		// toast.
	    		Toast.makeText(((UserDeleteAccountActivity)
	    		((ActionClickListener)owner).target).getApplicationContext(), 
	    				((UserDeleteAccountActivity)
	    		    			((ActionClickListener)owner).target).getString(
	    		    		    			R.string.authentication_failed), 
			    		Toast.LENGTH_LONG).show();
	    	}	    
			break;
		}
		}
		
	}

	public TaskCompleteHandler(Object owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}
}
