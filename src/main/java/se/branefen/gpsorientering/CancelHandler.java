/*
 * Dialog cancel listener that closes its host activity and then shows a short "cancelled" toast.
 * The kind passed to the constructor picks the cast: 0 expects a CourseHeightDataFetchActivity,
 * and any other value expects a StravaUploadActivity, so kind and activity must match.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

final class CancelHandler implements DialogInterface.OnCancelListener {
	
	public final int kind;	
	final Activity activity;

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Both branches run the same steps and differ only in the cast. A mismatched activity
		// throws ClassCastException here.
		switch (kind) {
		case 0: {
		//------start CourseHeightDataFetchActivity-----
			((CourseHeightDataFetchActivity)activity).finish();
			// The toast uses the application context, so it still shows after finish() has been
			// called just above.
			Toast.makeText(((CourseHeightDataFetchActivity)activity).getApplicationContext(), 
					((CourseHeightDataFetchActivity)activity).getString(R.string.cancelled), 
					Toast.LENGTH_SHORT).show();
			break;
		}
		default: {
		//------start StravaUploadActivity-----
			((StravaUploadActivity)activity).finish();
			Toast.makeText(((StravaUploadActivity)activity).getApplicationContext(), 
					((StravaUploadActivity)activity).getString(R.string.cancelled), 
					Toast.LENGTH_SHORT).show();			
			break;
		}
		}
	}
	
	public CancelHandler(Activity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

}
