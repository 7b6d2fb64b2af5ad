/*
 * Builds the form that creates a new course. onCreate needs a stored username. It lists every
 * stored map that loads and is complete, then preselects the map given by the optional "mapid"
 * extra. The map and type spinners and the create button use helper listener objects built with
 * this activity. The static applyCourseType, called from outside with the activity, switches the
 * description and the rogaining and scatter rows for the chosen type. Its fields are
 * package-private so those helpers can read the form values.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.mapimport.MapFileName;
import app.mapimport.PathUtil;

import util.TextUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class CreateNewCourseActivity extends AppCompatActivity {
    private Spinner mapSpinner = null;
    ImageView mapImage = null;
    EditText courseName = null;
    private Spinner courseTypeSpinner = null;
    private TextView courseTypeDescView = null;
    EditText timeLimitField = null;
    EditText penaltyTlField = null;
    EditText penaltyManField = null;
    EditText requiredNbCpField = null;
    private TableRow rogaining1Row = null;
    private TableRow rogaining2Row = null;
    private TableRow rogaining3Row = null;
    private TableRow rogaining4Row = null;
    private TableRow scatterRow = null;
    int selectedType = -1;
    /**
     * Set to false when no map qualifies and the spinner holds only the "no map" message.
     */
    boolean hasMaps = true;
    String selectedMapId = "";
    String selectedMapName = "";
    String username = "";
    String[] mapNames;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	username = sharedPreferences.getString("username", "");        
        // Without a username the activity shows a message and calls finish(). finish() does not
        // end onCreate, so the rest of the setup still runs.
        if (username.equals("")) {
            Context context = getApplicationContext();
            CharSequence msg = getString(R.string.name_set);
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.show();
            finish();
        }
        setContentView(R.layout.new_course);
		ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(1, 1);
		actionBar.setDisplayOptions(2, 2);
		String[] typeLabels = {
        	    getString(R.string.course_type_standard) + " (" + getString(R.string.course_type_standard_short) + ")",
        	    getString(R.string.course_type_any_order) + " (" + getString(R.string.course_type_any_order_short) + ")",
                getString(R.string.course_type_rogaining) + " (" + getString(R.string.course_type_rogaining_short) + ")",
                getString(R.string.course_type_scatter) + " (" + getString(R.string.course_type_scatter_short) + ")" };
		
		final Button createNewCourse = findViewById(R.id.createNewCourse);
		createNewCourse.setOnClickListener(createClickListener);
		courseName = findViewById(R.id.courseName); 
		 
        mapSpinner = findViewById(R.id.courseMap);
        mapImage = findViewById(R.id.map_image);
        courseTypeSpinner = findViewById(R.id.course_type);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, typeLabels);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        courseTypeSpinner.setAdapter(typeAdapter);
        courseTypeSpinner.setOnItemSelectedListener(typeSelectedListener);

        courseTypeDescView = findViewById(R.id.course_type_description);
        timeLimitField = findViewById(R.id.time_limit);
        penaltyTlField = findViewById(R.id.penalty_tl);
        penaltyManField = findViewById(R.id.penalty_man);
        TextView reqNbCpTitleView = findViewById(R.id.req_nb_cb_title);
        requiredNbCpField = findViewById(R.id.required_nb_cp);
        TableRow racetypeRow = findViewById(R.id.settingTableRacetype);
        TableRow typeDescrRow = findViewById(R.id.settingTableTypeDescr);
        rogaining1Row = findViewById(R.id.rogainingRow1);
        rogaining2Row = findViewById(R.id.rogainingRow2);
        rogaining3Row = findViewById(R.id.rogainingRow3);
        rogaining4Row = findViewById(R.id.rogainingRow4);
        scatterRow = findViewById(R.id.scatterRow1);
        // Defaults for a new course: limit 45, penalties 3 and 2, required controls 0.
        timeLimitField.setText(Integer.toString(45));
        penaltyTlField.setText(Integer.toString(3));
        penaltyManField.setText(Integer.toString(2));
        requiredNbCpField.setText("0");
        Bundle extras = getIntent().getExtras();
        String map_id = "";
        // The map id extra is optional; without it the spinner keeps its first entry.
        if (extras != null && extras.containsKey("mapid")) {
            map_id = extras.getString("mapid");
        }

        final String nomaps = "";

        // Show list of all maps
        final MapFileName mapNameFilter = new MapFileName(nomaps);
        File myFilePath = getFilesDir();
        File myFile = new File(PathUtil.joinPath(myFilePath, "/gpsorienteering/mapids"));
        String mapList[] = myFile.list(mapNameFilter);
        int nbNamedMaps = 0; 
        for (int i = 0; i < mapList.length; i++) {
            // Each file name is turned into a map id, and that id is used to load the calibration.
            mapList[i] = TextUtil.fileNameToId(mapList[i]);
            MapCalibration mapCalibration = new MapCalibration(this);
            // Drop maps that fail to load or are incomplete
            if (mapCalibration.loadMap(mapList[i]) && mapCalibration.isComplete()) {
                mapList[i] = mapCalibration.getMapName() + " (" + mapList[i] + ")";
                nbNamedMaps++;
            } else {
                mapList[i] = "";
            }
        }
        // Reverse natural order puts every empty string last, because "" sorts first. The first
        // nbNamedMaps entries are then exactly the usable maps. For example, ["B (2)", "", "A
        // (1)"] becomes ["B (2)", "A (1)", ""].
        Arrays.sort(mapList, Collections.reverseOrder());

        // With no usable map, the single entry is the "no map" message, so the spinner is never
        // empty.
        if (nbNamedMaps == 0) {
        	mapNames = new String[] {getString(R.string.msg_no_map)};
            hasMaps = false;
        } else {
        	mapNames = new String[nbNamedMaps];
            for (int i = 0; i < nbNamedMaps; i++) {
            	mapNames[i] = mapList[i];
            }
        }
        // The usable names are sorted again with CaseInsensitiveComparator to give the order
        // shown.
        Arrays.sort(mapNames, new CaseInsensitiveComparator());
        ArrayAdapter<String> mapAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mapNames);
        mapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapSpinner.setAdapter(mapAdapter);
        mapSpinner.setOnItemSelectedListener(mapSelectedListener);

        // Select map choice coming from load event
        if (!map_id.equals("")) {
        	// Each entry reads "name (id)", and the eight characters before the closing
        	// parenthesis are compared with map_id. In "A (12345678)", length 12, substring(3, 11)
        	// gives "12345678". Only ids of exactly eight characters can match, and the first
        	// match is selected.
        	for (int k=0;k<mapNames.length; k++) {
        		String line = mapNames[k];
        		int length = line.length();
        		String map_number = line.substring(length - 9, length - 1);
        		boolean match = map_id.equals(map_number);
        		if (match) {
                	mapSpinner.setSelection(k);
                	break;
                }
        	}
        }
    }

    /**
     * Helpers for map choice, type choice and the create button, each given this activity.
     */
    AdapterView.OnItemSelectedListener mapSelectedListener = new MapImageSelectListener(this);
    AdapterView.OnItemSelectedListener typeSelectedListener = new SpinnerItemListener(this, 1);
    View.OnClickListener createClickListener = new ClickHandler(this, 5);
    
    //Handle spinner for course type
    static void applyCourseType(final CreateNewCourseActivity mActivity, int courseType) {
        mActivity.selectedType = courseType;
        switch (courseType) {
            case (0):
                mActivity.courseTypeDescView.setText(R.string.course_type_standard_desc);
                mActivity.rogaining1Row.setVisibility(View.GONE);
                mActivity.rogaining2Row.setVisibility(View.GONE);
                mActivity.rogaining3Row.setVisibility(View.GONE);
                mActivity.rogaining4Row.setVisibility(View.GONE);
                mActivity.scatterRow.setVisibility(View.GONE);
                break;
            case (1):
                mActivity.courseTypeDescView.setText(R.string.course_type_any_order_desc);
                mActivity.rogaining1Row.setVisibility(View.GONE);
                mActivity.rogaining2Row.setVisibility(View.GONE);
                mActivity.rogaining3Row.setVisibility(View.GONE);
                mActivity.rogaining4Row.setVisibility(View.GONE);
                mActivity.scatterRow.setVisibility(View.GONE);
                break;
            case (2):
                mActivity.courseTypeDescView.setText(R.string.course_type_rogaining_desc);
                mActivity.rogaining1Row.setVisibility(View.VISIBLE);
                mActivity.rogaining2Row.setVisibility(View.VISIBLE);
                mActivity.rogaining3Row.setVisibility(View.VISIBLE);
                mActivity.rogaining4Row.setVisibility(View.VISIBLE);
                mActivity.scatterRow.setVisibility(View.GONE);
                break;
            case (3):
                mActivity.courseTypeDescView.setText(R.string.course_type_scatter_desc);
                mActivity.rogaining1Row.setVisibility(View.GONE);
                mActivity.rogaining2Row.setVisibility(View.GONE);
                mActivity.rogaining3Row.setVisibility(View.GONE);
                mActivity.rogaining4Row.setVisibility(View.GONE);
                mActivity.scatterRow.setVisibility(View.VISIBLE);
                break;
        }
    }

}
