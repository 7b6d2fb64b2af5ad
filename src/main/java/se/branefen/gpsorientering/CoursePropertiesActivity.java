/*
 * Shows and edits the settings of one stored course, picked by the "courseid" intent extra.
 * onCreate loads the Course, builds the form from its values and hides the rows that may not be
 * edited when the course is shared. It then starts LoadMapsTask to fill the map list.
 * applyCourseType switches the visible rows and description to match the chosen course type. The
 * start and opening-time strings are kept in fields and shown by refreshLimits. The click and
 * spinner handlers are helper objects built with this activity and a number, and the
 * package-private fields can be reached from them.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.mapimport.MapActionListener;

import util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class CoursePropertiesActivity extends AppCompatActivity implements MapActionListener {
    EditText courseName = null;
    private Spinner courseTypeSpinner = null;
    private TextView courseCodeView = null;
    private TextView shareInfoView = null; 
    private TextView courseTypeDescView = null;
    CheckBox olSupportBox = null;
    CheckBox liveTrackingBox = null;
    CheckBox pauseBox = null;
    CheckBox mazeBox = null;
    EditText timeLimitField = null;
    EditText penaltyTlField = null;
    EditText penaltyManField = null;
    private TextView reqNbCpTitleView = null;
    EditText requiredNbCpField = null;
    private TextView startOpenView = null;
    private TextView startCloseView = null;
    CheckBox hideBeforeOpenBox = null;
    private TextView openingHoursView = null;
    private TableRow nameRow = null;
    private TableRow codeRow = null;
    private TableRow sharingRow = null;
    private TableRow divider0Row = null;
    private TableRow divider1Row = null;
    private TableRow raceTypeRow = null;
    private TableRow typeDescrRow = null;
    private TableRow rogaining1Row = null;
    private TableRow rogaining2Row = null;
    private TableRow rogaining3Row = null;
    private TableRow rogaining4Row = null;
    private TableRow scatterRow  = null;
    private TableRow divider2Row = null;
    private TableRow mazeRow = null;
    private TableRow divider3Row = null;
    /**
     * Course type index, 0 to 3, in the same order as the spinner labels; stays -1 until
     * applyCourseType first runs.
     */
    int selectedType = -1;
    String username = "";
    Course course;
    Spinner mapSpinner = null;
    private TextView mapTextView = null;  
    String[] typeLabels;
    String courseId;
    
    /**
     * Raw time strings copied from the course, where an empty string means no limit; refreshLimits
     * turns them into display text.
     */
    String startOpenTime = "";
    String startCloseTime = "";
    String openingFrom = "";
    String openingTo = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.course_properties);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        // The second argument is a mask, so each call sets only its own bit and the second call
        // keeps the bit set by the first.
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras holding a "courseid" string, because getExtras()
        // returns null when there are none.
        courseId = extras.getString("courseid");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        username = sharedPreferences.getString("username", "");            

		// Label order sets the spinner positions, and position equals course type: 0 standard, 1
		// any order, 2 rogaining, 3 scatter. applyCourseType and setSelection depend on this
		// order.
		String[] typeNames = new String[] {
        	    getString(R.string.course_type_standard) + " (" + getString(R.string.course_type_standard_short) + ")",
        	    getString(R.string.course_type_any_order) + " (" + getString(R.string.course_type_any_order_short) + ")",
                getString(R.string.course_type_rogaining) + " (" + getString(R.string.course_type_rogaining_short) + ")",
                getString(R.string.course_type_scatter) + " (" + getString(R.string.course_type_scatter_short) + ")" };
		
        courseName = findViewById(R.id.courseName);
        courseTypeSpinner = findViewById(R.id.course_type);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, typeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        courseTypeSpinner.setAdapter(adapter);
        courseTypeSpinner.setOnItemSelectedListener(typeSelectedListener);

        courseCodeView = findViewById(R.id.course_code);
        shareInfoView = findViewById(R.id.share_info);
        courseTypeDescView = findViewById(R.id.course_type_description);

        timeLimitField = findViewById(R.id.time_limit);
        penaltyTlField = findViewById(R.id.penalty_tl);
        penaltyManField = findViewById(R.id.penalty_man);
        reqNbCpTitleView = findViewById(R.id.req_nb_cb_title);
        requiredNbCpField = findViewById(R.id.required_nb_cp);
        
        olSupportBox = findViewById(R.id.allow_ol_support);
        liveTrackingBox = findViewById(R.id.allow_livetracking);
        pauseBox = findViewById(R.id.allow_pause);
        mazeBox = findViewById(R.id.maze);
        mazeBox.setOnClickListener(mazeClickListener);
        
        nameRow = findViewById(R.id.settingTableName);
        codeRow = findViewById(R.id.settingTableCode);
        sharingRow = findViewById(R.id.settingTableSharing);
        divider0Row = findViewById(R.id.dividerRow0);
        TableRow divider00Row = findViewById(R.id.settingTableMap1);
        TableRow divider01Row = findViewById(R.id.settingTableMap2);        
        divider1Row = findViewById(R.id.dividerRow1);
        raceTypeRow = findViewById(R.id.settingTableRacetype);
        typeDescrRow = findViewById(R.id.settingTableTypeDescr);
        rogaining1Row = findViewById(R.id.rogainingRow1);
        rogaining2Row = findViewById(R.id.rogainingRow2);
        rogaining3Row = findViewById(R.id.rogainingRow3);
        rogaining4Row = findViewById(R.id.rogainingRow4);
        scatterRow = findViewById(R.id.scatterRow1);
        divider2Row = findViewById(R.id.dividerRow2);
        mazeRow = findViewById(R.id.settingTableMaze);
        divider3Row = findViewById(R.id.dividerRow3);

        startOpenView = findViewById(R.id.start_open);
        startOpenView.setOnClickListener(startOpenClickListener);
        startCloseView = findViewById(R.id.start_close);
        startCloseView.setOnClickListener(startCloseClickListener);
        openingHoursView = findViewById(R.id.opening_hours);
        openingHoursView.setOnClickListener(openingHoursClickListener);
        hideBeforeOpenBox = findViewById(R.id.hide_before_open);
        
        final Button save_properties = findViewById(R.id.save_properties);        
        save_properties.setOnClickListener(saveClickListener);

        mapSpinner = findViewById(R.id.map);
        mapTextView = findViewById(R.id.maptext);

        // The course must be loaded before any field is filled, since every value below is read
        // from it.
        course = new Course(courseId);
        course.loadFromFile(this);
        
        courseName.setText(course.getRteName());

        SharingStore sharingStore = new SharingStore(getApplicationContext());

        // A shared course keeps its name, code, type and maze settings, so those rows and their
        // dividers are hidden instead of being made read-only.
        if (sharingStore.isCourseShared(courseId)) {
        	// For shared courses, hide the rows that may not be edited
        	nameRow.setVisibility(View.GONE);
        	codeRow.setVisibility(View.GONE);
        	sharingRow.setVisibility(View.GONE);
        	divider0Row.setVisibility(View.GONE);
        	divider1Row.setVisibility(View.GONE);
        	// Set course type values
            applyCourseType(course.getRaceType(), false);
        	raceTypeRow.setVisibility(View.GONE);
        	typeDescrRow.setVisibility(View.GONE);
            rogaining1Row.setVisibility(View.GONE);
            rogaining2Row.setVisibility(View.GONE);
            rogaining3Row.setVisibility(View.GONE);
            rogaining4Row.setVisibility(View.GONE);
            scatterRow.setVisibility(View.GONE);
        	divider2Row.setVisibility(View.GONE);
        	mazeRow.setVisibility(View.GONE);
        	divider3Row.setVisibility(View.GONE);         
        } else {
            applyCourseType(course.getRaceType(), true);
        }

        // Works only because the spinner position and the stored race type use the same numbering.
        courseTypeSpinner.setSelection(course.getRaceType()); // Set course type choice

        courseCodeView.setText(course.getCourseId());
        String share_info = getString(R.string.not_shared);
        // The second map row is hidden by default and shown only for downloaded courses, which
        // hide the first map row instead.
        findViewById(R.id.settingTableMap2).setVisibility(View.GONE);
        // Published is checked first, so a course that is both published and downloaded shows as
        // published and keeps the default map rows.
        if (sharingStore.isShared(course.getCourseId())) {
            share_info = getString(R.string.published);
        } else if (sharingStore.isDownloaded(course.getCourseId())) {
            share_info = getString(R.string.downloaded);
            findViewById(R.id.settingTableMap1).setVisibility(View.GONE);
            findViewById(R.id.settingTableMap2).setVisibility(View.VISIBLE);
        }
        shareInfoView.setText(share_info);

        olSupportBox.setChecked(course.isAllowShowPosition());
        liveTrackingBox.setChecked(course.isAllowLiveTracking());
        pauseBox.setChecked(course.isAllowPause());
        mazeBox.setChecked(course.hasMazeWalls());        
        // The times are copied into fields before refreshLimits, which reads these fields rather
        // than the course.
        startOpenTime = course.getStartOpens(); 
        startCloseTime = course.getStartCloses();
        openingFrom = course.getDailyOpen();
        openingTo = course.getDailyClose();

        refreshLimits();

        setTitle(getString(R.string.course) + ": " + course.getRteName()); 

        mapTextView.setText(course.getMap());

        // Set map choice
		String[] mapNames = new String[] {course.getMap()};
        ArrayAdapter<String> mapAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mapNames);
        mapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapSpinner.setAdapter(mapAdapter);

        // Call to load list of available maps
        LoadMapsTask loadMaps = new LoadMapsTask(this);
        loadMaps.execute("");
    }

    @Override
    public void onUploadFinished(final boolean success, final String result) {}

    /**
     * The number passed to each helper is read by the helper's own code, which decides what it
     * does.
     */
    AdapterView.OnItemSelectedListener typeSelectedListener = new SpinnerItemListener(this, 0);

    View.OnClickListener mazeClickListener = new ClickHandler(this, 2);

    /**
     * Records the type, then fills the fields for types 2 and 3 from the course. If
     * show_description is true, it also sets the description and shows only the rows for that
     * type. For example, type 3 shows scatterRow, hides the four rogaining rows and titles the
     * field "… (max N)" with N the inner control count. Any number outside 0 to 3 changes only
     * selectedType.
     */
    final void applyCourseType(int courseType, boolean show_description) {
        selectedType = courseType;
        switch (courseType) {
            case (2):
                // Rogaining values are written whether or not rows are shown, so a hidden shared
                // course still carries its stored limits and penalties.
                timeLimitField.setText(Integer.toString(course.getRaceTimeLimit()));
                penaltyTlField.setText(Integer.toString(course.getPenaltyTimeLimit()));
                penaltyManField.setText(Integer.toString(course.getPenaltyManual()));
                if (show_description) {
                    courseTypeDescView.setText(R.string.course_type_rogaining_desc);
                    rogaining1Row.setVisibility(View.VISIBLE);
                    rogaining2Row.setVisibility(View.VISIBLE);
                    rogaining3Row.setVisibility(View.VISIBLE);
                    rogaining4Row.setVisibility(View.VISIBLE);
                    scatterRow.setVisibility(View.GONE);
                }
                break;
            case (3):
                requiredNbCpField.setText(Integer.toString(course.getRequiredNbCp()));
                if (show_description) {
                    courseTypeDescView.setText(R.string.course_type_scatter_desc);
                    // The max shown is the course's inner control count, the upper bound for the
                    // required number of controls.
                    reqNbCpTitleView.setText(getString(R.string.required_number_cp) + " (max " + Integer.toString(course.getInnerControlCount()) + ")");
                    rogaining1Row.setVisibility(View.GONE);
                    rogaining2Row.setVisibility(View.GONE);
                    rogaining3Row.setVisibility(View.GONE);
                    rogaining4Row.setVisibility(View.GONE);
                    scatterRow.setVisibility(View.VISIBLE);
                }
                break;
            // Types 1 and 0 have no values of their own, so only the rows and description change,
            // and only when show_description is true.
            case (1):
                if (show_description) {
                    courseTypeDescView.setText(R.string.course_type_any_order_desc);
                    rogaining1Row.setVisibility(View.GONE);
                    rogaining2Row.setVisibility(View.GONE);
                    rogaining3Row.setVisibility(View.GONE);
                    rogaining4Row.setVisibility(View.GONE);
                    scatterRow.setVisibility(View.GONE);
                }
                break;
            case (0):
                if (show_description) {
                    courseTypeDescView.setText(R.string.course_type_standard_desc);
                    rogaining1Row.setVisibility(View.GONE);
                    rogaining2Row.setVisibility(View.GONE);
                    rogaining3Row.setVisibility(View.GONE);
                    rogaining4Row.setVisibility(View.GONE);
                    scatterRow.setVisibility(View.GONE);
                }
        }
    }

    /**
     * The open and close labels, the opening-hours label and the save button each get their own
     * helper with its own number.
     */
    View.OnClickListener startOpenClickListener = new ButtonClickListener(this, 4);
    View.OnClickListener startCloseClickListener = new ActivityClickListener(this, 6);
    View.OnClickListener openingHoursClickListener = new ButtonClickListener2(this, 3);
    View.OnClickListener saveClickListener = new ClickDispatcher(this, 1);
    
    /**
     * Returns false when there is no course or when any control lies off the calibrated map, and
     * true otherwise, including for a course with no controls. The loop stops at the first control
     * that falls outside.
     */
    static boolean validateAll(final CoursePropertiesActivity mActivity, final MapCalibration mapCalibration)
    {
        if (mActivity.course == null) {
            return false;
        }
        // getControls() is cast to a Vector of ControlMarker; every element must be one or the
        // loop throws ClassCastException.
        for (ControlMarker control : (Vector<ControlMarker>) mActivity.course.getControls()) {
            if (mapCalibration.isOnMap(control.posX, control.posY) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Redraws the time labels from the string fields. Each call also resets the hide-before-open
     * box to the course's stored value, dropping any unsaved tick.
     */
    final void refreshLimits() {
        hideBeforeOpenBox.setChecked(course.isHideUntilStartOpens());

        // An empty string shows "no limit"; any other value is parsed to milliseconds and
        // formatted as date plus hours and minutes, for example "2024-05-01 10:00".
        if (startOpenTime.equals("")) {
        	startOpenView.setText(R.string.no_limit);
        } else {
        	// SimpleDateFormat without a time zone formats in the device's default zone.
        	long start_long = TextUtil.parseDateTime(startOpenTime);
        	Date selected_date = new Date(start_long);
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        	String formatted_date = dateFormat.format(selected_date);
        	startOpenView.setText(formatted_date);
        }
        if (startCloseTime.equals("")) {
        	startCloseView.setText(R.string.no_limit);
        } else {
        	long limit_long = TextUtil.parseDateTime(startCloseTime);
        	Date limit_date = new Date(limit_long);
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        	String formatted_limit_date = dateFormat.format(limit_date);
        	startCloseView.setText(formatted_limit_date);
        }
        // Only openingFrom is checked: with a start but an empty openingTo, the label reads "08:00
        // - ".
        if (openingFrom.equals("")) {
            openingHoursView.setText(R.string.opening_hours_all_day);
        } else {
            openingHoursView.setText(openingFrom + " - " + openingTo);
        }
    }
}
