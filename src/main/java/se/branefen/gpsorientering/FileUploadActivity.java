package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

/**
 * Activity for handling upload of files to server
 * 
 *
 */
public class FileUploadActivity extends Activity
{
	private Button submitButton = null;			//Button for submitting a task 
	private TextView filenameView = null;		//Shows the name of the item to upload

	CourseUploader uploadTask = null;			//Task for uploading
	ProgressDialog progressDialog = null;		//Dialog shown while uploading
	
	int itemType;					//Type of request request
	String itemName;				//Name of requested item
	String uploadingMessage;
	
	boolean cancelled = false;					//Flag if upload was cancelled
	String folderPath = "";
	String  resultPath = "";
	String idCode = "";
	String subfolder = "";						//Any subfolder upon uploading
	
	Vector tempFiles = new Vector();			//Files on external storage which are to be deleted
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_upload);

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = false;
		 
        //Check if a network connection is available
 		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		isConnected = info != null && info.isConnected();

		if (!isConnected)
		{		
			Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			// Finishing here leaves itemType, itemName and the listeners' targets unset.
			finish();
		}
		else
		{
			Bundle bund = getIntent().getExtras();
			itemType = bund.getInt("itemtype");
			itemName = bund.getString("itemname");
			idCode = bund.getString("idcode");
	
			//Connect upload button to its listener
			submitButton = (Button) findViewById(R.id.submit_request);
	        submitButton.setOnClickListener(submitListener);
	
	    	filenameView = (TextView) findViewById(R.id.upload_filename);
	    	filenameView.setText(itemName);
	    	
	    	// Only types 4, 8 and 12 set a title and uploadingMessage; any other type leaves
	    	// uploadingMessage null.
	    	switch (itemType)
	    	{
	    	case 4:
				setTitle(R.string.upload_map);
	    		uploadingMessage = getString(R.string.uploading_map);
	    		break;
	    	case 8:
				setTitle(R.string.upload_course);
	    		uploadingMessage = getString(R.string.uploading_course);
	    		break;
	    	case 12:
				// Field initializers run before onCreate, so submitListener is already attached
				// when the click below is simulated.
				setTitle(R.string.upload_result);
				// May be null.
				subfolder = bund.getString("subfolder"); //returns null if no folder was entered
	    		uploadingMessage = getString(R.string.uploading_result);

	    		//View for filename should not be shown for upload of results
	    		filenameView.setVisibility(View.GONE);

	    		//Start upload directly without having to press the button
	        	submitButton.performClick();
	    		break;
	    	}
		}
	}

    //Create listener which is called when a button is clicked
    View.OnClickListener submitListener = new SubmitClickListener(this);

    DialogInterface.OnCancelListener cancelListener = new UploadCancelListener(this);
    
	final void deleteTempFiles()
    {
    	File externalDir = Environment.getExternalStorageDirectory();
    	File temp;
    	for (String path : (Vector<String>) tempFiles)
    	{
    		// The path is appended to the storage directory as text, so each entry must begin with
    		// a separator.
    		temp = new File(externalDir+path);
    		// Failed deletes are ignored; the list is cleared regardless.
    		temp.delete();
    	}
    	tempFiles.clear();
    }


	@Override
    public void finishFromChild(Activity child)
	{
    	// When a child activity finishes, temp files are removed and this activity closes too.
    	deleteTempFiles();
        finish();
    }
}
