/*
 * Shows one course picked from the course list: its name, location, organizer and description are
 * filled in from the starting intent's extras, and a CourseLoadTask is then started to fetch the
 * rest of the course and its map. The fields are package-visible so that the load task and the
 * three listener objects, each built with this activity, can read and fill them. course,
 * courseModel, downloadPath and importDone hold the state these helpers share.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

// Logic for downloading and importing a course from leaderboards.worldofo.com
public class WOLCourseActivity extends AppCompatActivity {
    /**
     * Static and package-visible, so other classes in the package can build course addresses from
     * it without an instance of this activity.
     */
    static String courseBaseUrl  = "http://leaderboards.worldofo.com/courses/";
    private static String mapLoadUrl = "http://leaderboards.worldofo.com/handledbdata.php?type=map&a=load&mapid=";
    ProgressDialog progressDialog;
    MapCalibration course = null;
    String mapName = "";
    TextView courseNameView = null;
    TextView courseDistanceView = null;
    private TextView courseLocationView = null;
    private TextView courseDescriptionView = null;
    TextView courseMapView = null;
    private Button importButton = null;
    private Button openWolButton = null;
    ImageView mapImageView = null;
    Course courseModel = null;
    String courseId = "";
    String courseDbId = "";
    String courseOrganizer = "";
    String courseExtra = "";
    String courseCountry = "";
    String fileExtension = ".xxx";
    String downloadPath = "";
    boolean importDone = false;

    /**
     * The listeners are created when the fields are initialized, so they already exist when
     * onCreate attaches them to the buttons and dialogs.
     */
    View.OnClickListener openWolListener = new OpenWolClickListener(this);
    View.OnClickListener importListener = new ImportClickListener(this);
    DialogInterface.OnClickListener dialogClickListener = new CourseDialogClickListener(this);

    // Name the controls: the first one is the start, the last one is the finish
    static void nameControls(WOLCourseActivity activity, Course courseData) {
        int i = 0;
        for (ControlMarker control : (Vector<ControlMarker>) courseData.getControls()) {
            if (i == 0) {
                control.title = activity.getString(R.string.start);
                control.code = "StartPoint";
            } else if (i == courseData.getControlCount() - 1) {
                control.title = activity.getString(R.string.finish);
                control.code = "FinishPoint";
            } else {
                control.title = Integer.toString(i);
                control.code = "Control";
            }
            i++;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wol_course_import);
        // Configure the action bar
        ActionBar ab = getSupportActionBar();
        ab.show();
        // Each call sets one display-option bit and passes that same bit as the mask, so every
        // other action bar option keeps its current value.
        ab.setDisplayOptions(1, 1);
        ab.setDisplayOptions(2, 2);
        // Fill in the course data
        Bundle extras = getIntent().getExtras();
        courseId = extras.getString("courseid");
        courseDbId = extras.getString("courseDBid");
        courseOrganizer = extras.getString("courseorganizer");
        // The location line is the location extra followed by ". ", the localized organizer label,
        // ": " and the organizer name.
        String courseLocation = extras.getString("courselocation") + ". " + getString(R.string.organizer) + ": " + courseOrganizer;
        courseNameView = (TextView)findViewById(R.id.courseName);
        courseNameView.setText(extras.getString("coursename"));
        courseDistanceView = (TextView)findViewById(R.id.courseDistance);
        courseLocationView = (TextView)findViewById(R.id.courseLocation);
        courseLocationView.setText(courseLocation);
        courseDescriptionView = (TextView)findViewById(R.id.courseDescription);
        courseDescriptionView.setText(extras.getString("coursedescription"));
        courseMapView = (TextView)findViewById(R.id.courseMap);
        importButton = (Button)findViewById(R.id.importera);
        importButton.setOnClickListener(importListener);
        openWolButton = (Button)findViewById(R.id.open_wol);
        openWolButton.setOnClickListener(openWolListener);
        // Every view field is assigned before the load task is started below, and that task is
        // handed this activity.
        mapImageView = (ImageView)findViewById(R.id.map_image);
        // Start to load course and map information
        new CourseLoadTask(this, (byte) 0).execute();
    }
}
