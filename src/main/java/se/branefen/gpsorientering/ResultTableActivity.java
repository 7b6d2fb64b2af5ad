/*
 * Loads the result file named in the extras into resultFileReader and fills the title, a summary
 * line and the leg list from it. The leg list uses ResultEntryStandardTableActivity's row helpers,
 * with the rogaining layout when the race type is 2. Its buttons and dialogs act through listener
 * objects built with this activity, which is why the fields are package-visible. Result code 219
 * tells the caller the result was deleted or uploaded; onUploadFinished is the MapActionListener
 * callback for uploads.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.MapActionListener;
import app.mapimport.PathUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One result and its legs. Opened from the results tab and from the course results with the
 * extras resultfile and courseid (aborted only from the course results). Its buttons show the
 * route on the map, the profile, publish the result (complete or punches only) and delete it.
 */
public class ResultTableActivity extends AppCompatActivity implements MapActionListener {

    String resultFile;
    String courseId;
    String resultTitle = "";
    String resultIdCode = "";
    /**
     * Non-empty means a file in gpsorienteering/result must be deleted when the upload reports
     * back.
     */
    String pendingFileName = "";
    /**
     * Starts from SharingStore's record for this result id and becomes true after a successful
     * upload.
     */
    boolean uploaded = false;
    long totalTimeMillis = 0;
    /**
     * Shared by onCreate and deleteResult; deleteResult relies on onCreate having loaded the file.
     */
    RaceRecord resultFileReader = new RaceRecord();

    DialogInterface.OnClickListener completeResultListener = new ActivityDialogClickListener(this, 7);
    DialogInterface.OnClickListener punchesOnlyListener = new OptionsDialogClickListener(this, 5);

    // Login button of the not-logged-in dialog, as on the maps tab.
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(ResultTableActivity.this, UserAccountActivity.class);
            intent.putExtra("action", "default");
            // Request 53 is not handled in onActivityResult, so returning from the login screen
            // changes nothing here.
            startActivityForResult(intent, 53);
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Only the positive button acts; the negative button has no listener and just closes
            // the dialog.
            new AlertDialog.Builder(ResultTableActivity.this)
                    .setMessage(getString(R.string.delete) + " " + resultTitle + "?")
                    .setNegativeButton(getString(R.string.no), null)
                    .setPositiveButton(getString(R.string.yes), new PauseRaceClickListener(ResultTableActivity.this, 5))
                    .show();
        }
    };

    /**
     * Deletes the local result file and tells the caller that the results changed.
     */
    final void deleteResult() {
        resultFileReader.deleteResultFile();
        // This is the same result code as a successful upload, so the caller refreshes either way.
        setResult(219);
        finish();
    }

    /**
     * The punch-only file exists only for its upload and is removed afterwards.
     */
    @Override
    public void onUploadFinished(boolean success, String message) {
        // The cleanup runs before success is checked, so the punch-only file is removed whether or
        // not the upload worked.
        if (!pendingFileName.equals("")) {
            new File(PathUtil.joinPath(getFilesDir(), "/gpsorienteering/result"), pendingFileName).delete();
            pendingFileName = "";
        }
        if (success) {
            uploaded = true;
            setResult(219);
            Toast.makeText(getApplicationContext(), getString(R.string.upload_complete), Toast.LENGTH_SHORT).show();
        } else {
            // On failure, uploaded stays as it was and the server's message is shown as it is.
            new AlertDialog.Builder(this).setTitle(R.string.upload_failed).setMessage(message)
                    .setNeutralButton(getString(R.string.ok), null).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Deleted on the server: the local file goes too.
        if (requestCode == 50 && resultCode == 219) {
            deleteResult();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.result_table);
        Bundle extras = getIntent().getExtras();
        // The extras come from getExtras without a null check, so the intent must carry extras.
        resultFile = extras.getString("resultfile");
        courseId = extras.getString("courseid");

        resultFileReader.loadResult(this, resultFile);
        if (resultFileReader.hasParseFailed()) {
            new AlertDialog.Builder(this).setMessage(R.string.parse_failed)
                    .setPositiveButton(getString(R.string.ok), new DialogClickListener2(this, 9)).show();
            // Returning here leaves resultIdCode, the title and the button listeners unset; the OK
            // button's handler decides what happens next.
            return;
        }
        resultIdCode = resultFileReader.getResultId();
        uploaded = new SharingStore(getApplicationContext()).isResultShared(resultIdCode);
        totalTimeMillis = resultFileReader.getTotalTime();
        // For track Park and user runner1, the title is "Park - runner1".
        resultTitle = resultFileReader.getTrackName() + " - " + resultFileReader.getUsername();
        setTitle(resultTitle);

        String summary = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(resultFileReader.getRaceStart()))
                + "   " + getString(R.string.time) + ": " + ResultForOneCourseTableActivity.formatTime(totalTimeMillis);
        // Either the caller's flag (false when absent) or the file's own abort mark adds the note.
        if (extras.getBoolean("aborted") || resultFileReader.isAborted()) {
            summary = summary + "   " + getString(R.string.race_aborted);
        }
        ((TextView) findViewById(R.id.username)).setText(summary);

        findViewById(R.id.map).setOnClickListener(new ActionClickListener2(this, 6));
        findViewById(R.id.select_heightprofile).setOnClickListener(new ActivityClickListener2(this, 9));
        findViewById(R.id.publish).setOnClickListener(new ActionClickListener(this, 8));
        findViewById(R.id.delete).setOnClickListener(deleteClickListener);
        ((ListView) findViewById(R.id.resulttable)).setAdapter(
                ResultEntryStandardTableActivity.legAdapter(this,
                        ResultEntryStandardTableActivity.legRows(resultFileReader), resultFileReader.getRaceType() == 2));
    }
}
