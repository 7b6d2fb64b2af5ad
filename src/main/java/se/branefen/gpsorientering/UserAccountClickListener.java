package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.mapimport.NetworkUtils;

/**
 * Handles two clicks on the user account screen, chosen by the action code fixed at construction.
 * Code 0 opens the email change screen with request code 56. Any other code trims the entered
 * email and stores it on the activity, then checks for an empty value and then for a network,
 * showing a toast in either case. Only when both checks pass does it show a confirmation dialog;
 * its message is the text of forgotPasswordView and its OK button goes to the activity's
 * dialogCancelListener.
 */
final class UserAccountClickListener implements View.OnClickListener
{
	public final int action;
	final UserAccountActivity activity;
	
	public UserAccountClickListener(UserAccountActivity activity, int action)
	{
		this.action = action;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v)
	{
		switch (action)
		{
			// Change the user email address
			case 0:
			{
				Intent intent = new Intent(this.activity, UserChangeEmailActivity.class);
				this.activity.startActivityForResult(intent, 56);
				
				break;
			}
			
			// Check the entered email address and ask for confirmation
			default:
			{
				this.activity.userEmail = this.activity.emailEdit.getText().toString().trim();
				
				if (this.activity.userEmail.equals("") == true)
				{
					Toast toast = Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.email_missing), Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					if (NetworkUtils.isNetworkAvailable(this.activity.getApplicationContext()) == false)
					{
						Toast toast = Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.no_network), Toast.LENGTH_SHORT);
						toast.show();
					}
					else
					{
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.activity);
						alertBuilder.setMessage(this.activity.forgotPasswordView.getText().toString());
						alertBuilder.setPositiveButton(this.activity.getString(R.string.ok), this.activity.dialogCancelListener);
						alertBuilder.setNegativeButton(this.activity.getString(R.string.cancel), null);
						alertBuilder.show();
					}
				}
				
				break;
			}
		}
	}
}
