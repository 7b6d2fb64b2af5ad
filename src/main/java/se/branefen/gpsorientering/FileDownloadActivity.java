/*
 * Lets a signed-in user fetch a map, course or course-result file from the cloud by identification
 * code, either typed in or passed as an intent extra that presses the submit button automatically.
 * startDownload shows a spinner and fills the pendingFiles queue, and downloadNext hands the entry
 * at fileIndex to CloudFileDownloader, passing this activity as its listener. onFinished records
 * each success in the activity result and under the user's Firebase resources, or keeps the
 * failure text, and then advances the queue. When the queue is exhausted the spinner closes and
 * the activity either shows the last error or finishes. cancelDownload cuts the queue short and
 * suppresses that ending.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.mapimport.AbortListener;
import app.mapimport.NetworkUtils;
import com.google.firebase.database.ValueEventListener;
import util.TextUtil;

import java.util.Vector;

/**
 * Downloads a map (itemType 4), a course (8) or course results (12) by code. For 8 the file list
 * is left to ResultCallbacks. For the other types it is just the one code.
 */
public class FileDownloadActivity extends Activity implements AbortListener {
	EditText identificationCodeField = null;
	private Button submitButton = null;
	private TextView helpText = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Set only by cancelDownload; when true, the end of the queue neither shows an error nor
	 * closes the activity.
	 */
	boolean finished = false;
	private String downloadingMessage = "";
	private String courseId = "";
	String code = "";
	/**
	 * Number of queue entries to process; cancelDownload lowers it to end the queue early.
	 */
	int fileCount = 1;
	/**
	 * Raw Vector of String identification codes, read in order by downloadNext.
	 */
	Vector pendingFiles = new Vector();
	/**
	 * Index of the next entry to start; after downloadNext increments it, it is also the 1-based
	 * number shown in the progress message.
	 */
	int fileIndex = 0;
	/**
	 * Failure text from onFinished; a later failure overwrites an earlier one, so only the last is
	 * shown.
	 */
	String errorMessage = null;
	private String userId = "undefined";
	private DatabaseReference publishedCoursesQuery = null;
	private ValueEventListener valueListener = null;
	private int itemType;
	private boolean source3rdParty = false;

	boolean published = false;
	
	private DialogInterface.OnClickListener okClickListener = new DialogClickListener(this, 4);

	View.OnClickListener submitClickListener = new ClickHandler(this, 6);
	private DialogInterface.OnCancelListener cancelListener = new DialogCancelListener(this, 0);

	static void startDownload(final FileDownloadActivity ac) {
		// A dialog is only created on an activity that is not finishing, so progressDialog can
		// stay null and downloadNext checks for that.
		if (!ac.isFinishing()) {
			ac.progressDialog = new ProgressDialog(ac);
			ac.progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
			ac.progressDialog.setMessage (ac.getString(R.string.connecting));
			ac.progressDialog.setOnCancelListener(ac.cancelListener);
			ac.progressDialog.show();
		}
		// Resetting the error and the queue lets a repeated submit start fresh instead of
		// reporting or re-downloading the previous run.
		ac.errorMessage = null;
		ac.pendingFiles = new Vector();
		if (ac.itemType == 8) {
			// One-shot read of users/<uid>/resources/published_courses; onStop detaches this
			// listener if the read is still pending.
			ac.publishedCoursesQuery = FirebaseDatabase.getInstance()
					.getReference("users/" + ac.userId + "/resources/published_courses");
			ac.valueListener = new ResultCallbacks(ac);
			// Get list of published courses
			ac.publishedCoursesQuery.addListenerForSingleValueEvent(ac.valueListener);
		}
		else {
			// One file to download. Start it up.
			ac.pendingFiles.addElement(ac.code);
			// One entry here, so fileCount is 1 and the message gets no counter suffix.
			ac.fileCount = ac.pendingFiles.size();
			ac.fileIndex = 0;
			ac.downloadNext();
		}
	}

	/** Stops the queue after the running file; with finished set its end neither alerts nor closes. */
	static void cancelDownload(final FileDownloadActivity ac) {
		// Making fileCount equal fileIndex sends the next downloadNext call to the ending branch.
		// Example: while file 2 of 5 runs, fileIndex is 2, so fileCount becomes 2 and nothing
		// after the running file starts.
		ac.fileCount = ac.fileIndex;
		ac.finished = true;
	}

	/**
	 * Starts one file per call. onFinished calls back here, so files download one after
	 * another. Once the queue is exhausted, it closes the dialog and either shows the error or
	 * finishes.
	 */
	final void downloadNext() {
		String identificationCode = "";
		String message;
		
		if (fileIndex < fileCount) {
			identificationCode = (String) pendingFiles.elementAt(fileIndex);
			fileIndex++;
			message = downloadingMessage;
			// Counter suffix only for multi-file queues: with fileIndex 2 after the increment and
			// fileCount 3 the message becomes the downloading text followed by " 2(3)".
			if (fileCount > 1) {
				message += " " + Integer.toString(fileIndex) + "(" +
						Integer.toString(fileCount) + ")";
			}
			if (!isFinishing()) {
				if (progressDialog != null) {
					progressDialog.setMessage(message);
				}
			}
			// courseId is only filled for course results (itemType 12) and stays empty otherwise.
			new CloudFileDownloader().download(this, this, false, itemType, identificationCode, courseId, published);
		}
		else {
			if (!isFinishing()) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			if (!finished) {
				// Set only when at least one file failed; successful files from the same run have
				// already been recorded.
				if (errorMessage != null) {
					if (!isFinishing()) {
						// Not cancelable, so the dialog stays until OK is pressed, which
						// okClickListener handles.
						new AlertDialog.Builder(this)
								.setTitle(R.string.download_failed)
								.setMessage(errorMessage)
								.setNeutralButton("OK", okClickListener)
								.setCancelable(false)
								.show();
					}
				}
				else {
					if (!isFinishing()) {
						finish();
					}
				}
			}
		}
	}

	@Override
	public final void onFinished (final String idCode,
	                final boolean success, final String filename) {
		if (success) {
			// Courses and maps both return result 219 with the requested code and record the
			// download under the user's resources keyed by idCode. Courses store the name derived
			// from the file, and maps store the file name itself.
			if (itemType == 8) {
				Intent intent = new Intent();
				intent.putExtra ("code", code);
				setResult (219, intent);
				String courseName = TextUtil.courseNameFromFile(filename);
				String downloadText = getString(R.string.course);
				downloadText += getString(R.string.downloaded_now);
				FirebaseDatabase.getInstance().getReference()
						.child("users").child(userId)
						.child("resources").child("downloaded_courses")
						.child(idCode).setValue(courseName);
			}
			else if (itemType == 4) {
				Intent intent = new Intent();
				intent.putExtra ("code", code);
				setResult (219, intent);
				String downloadText = getString(R.string.map);
				downloadText += getString(R.string.downloaded_now);
				FirebaseDatabase.getInstance().getReference()
						.child("users").child(userId)
						.child("resources").child("downloaded_maps")
						.child(idCode).setValue(filename);
			}
			else {
				// Course results only report result 219, with no extra and no database record.
				setResult (219);
			}
		}
		else {
			// On failure the filename parameter carries the error text shown later.
			errorMessage = filename;
		}
		// Runs after success and failure alike, so one failed file does not stop the rest of the
		// queue.
		downloadNext();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_download);

		Bundle extras = getIntent().getExtras();
		// Each precondition (network, signed-in user, reachable server) shows a toast and finishes
		// the activity. The return keeps the remaining setup from running.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		FirebaseUser currentUser =
				FirebaseAuth.getInstance().getCurrentUser();
		if (currentUser == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.user_not_logged_in), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// userId keys every Firebase path used here, so it must be set before any download starts.
		userId = currentUser.getUid();
		if (!NetworkUtils.isServerReachable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		submitButton = (Button) findViewById(R.id.submit_request);
		submitButton.setOnClickListener(submitClickListener);
		this.identificationCodeField = (EditText) this.findViewById(R.id.identification_code);
		this.helpText = (TextView) this.findViewById(R.id.help_text);
		this.helpText.setVisibility(View.GONE);

		// The intent must carry extras with itemtype; values other than 4, 8 or 12 match no case,
		// leaving the default title and an empty downloading message.
		itemType = extras.getInt("itemtype");
		if (extras.containsKey("published")) {
			published = extras.getBoolean("published");
		}
		if (extras.containsKey("source_3rd_party")) {
			source3rdParty = extras.getBoolean("source_3rd_party");
		}
		if (extras.containsKey("show_help") && extras.getBoolean("show_help") == true) {
			helpText.setVisibility(View.VISIBLE);
		}

		String mapId = "";

		switch(itemType) {
			case 4:
				setTitle(R.string.download_map);
				downloadingMessage = getString(R.string.downloading_map);
				mapId  = extras.getString("mapid");
				// The id extra must be present for its type. A non-empty id hides the entry
				// controls and clicks submit programmatically, taking the same path as a manual
				// submit.
				if (mapId.length() > 0) {
					((TextView) findViewById(R.id.enter_code_text)).setVisibility(View.GONE);
					identificationCodeField.setVisibility(View.INVISIBLE);
					identificationCodeField.setText(mapId);
					submitButton.setVisibility(View.INVISIBLE);
					submitButton.performClick();
				}
				break;
			case 8:
				setTitle(R.string.add_course);
				downloadingMessage = getString(R.string.downloading_course);
				mapId  = extras.getString("courseid");
				if (mapId.length() > 0) {
					((TextView) findViewById(R.id.enter_code_text)).setVisibility(View.GONE);
					identificationCodeField.setVisibility(View.INVISIBLE);
					identificationCodeField.setText(mapId);
					submitButton.setVisibility(View.INVISIBLE);
					submitButton.performClick();
				}
				break;
			case 12:
				setTitle(R.string.download_courseresults);
				downloadingMessage = getString(R.string.downloading_courseresults);
				mapId  = extras.getString("resultid");
				// Only course results also need the owning course id, which is passed to the
				// downloader.
				courseId  = extras.getString("courseid");
				if (mapId.length() > 0) {
					((TextView) findViewById(R.id.enter_code_text)).setVisibility(View.GONE);
					identificationCodeField.setVisibility(View.INVISIBLE);
					identificationCodeField.setText(mapId);
					submitButton.setVisibility(View.INVISIBLE);
					submitButton.performClick();
				}
				break;

		}
	}

	@Override
	protected final void onPause() {
		super.onPause();
		// Dismissing here keeps the spinner from outliving the activity's window.
		if (progressDialog  != null) {
			progressDialog.dismiss();
		}
	}
	@Override
	public final void onStop() {
		super.onStop();
		// Removes the published-courses listener so a read still pending does not report to a
		// stopped activity.
		if (publishedCoursesQuery != null && valueListener != null) {
			publishedCoursesQuery.removeEventListener(valueListener);
		}
	}
	@Override
	protected final void onActivityResult(final int requestCode,
	                                      final int resultCode, final Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
	}
}
