/*
 * Settings screen for race support, made of checkboxes mirrored from default SharedPreferences and
 * a voice drift interval spinner. onCreate reads the int extra "race_type" and the
 * "voice_assistance" preference, sets each control from its stored value, and calls
 * updateVisibility. updateVisibility shows or hides the dependent controls based on the activated
 * box, raceType and voiceAssistance. Listeners for the activated box, the spinner, and the apply
 * and cancel buttons are field objects built with this activity.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

public class RaceSupportSettingsActivity extends AppCompatActivity
{
	CheckBox checkActivated = null;
	CheckBox checkAutorotate = null;
	CheckBox checkShowPos = null;
	CheckBox checkShowDist = null;
	CheckBox checkVoiceDist = null;

	CheckBox checkVoiceDrift = null;
	private TextView intervalText = null;
	private Spinner intervalSpinner = null;

	/**
	 * Loaded once in onCreate and kept for the listeners that read or write settings.
	 */
	SharedPreferences prefs = null;

	private boolean voiceAssistance = false;
	private int raceType = 0;

	/**
	 * Labels and values match by index: spinner position i stands for intervalValues[i], so both
	 * arrays must change together.
	 */
	private String[] intervalLabels = {"20 sec", "30 sec", "40 sec", "60 sec", "90 sec", "120 sec"};
	String[] intervalValues = {"20", "30", "40", "60", "90", "120" };

	/**
	 * Replaced in onCreate by the stored "voice_drift_interval", which also defaults to "40".
	 */
	String interval = "40";
	
	// Support functions
	
	final void updateVisibility()
	{
		// Every dependent control is hidden first, so each call rebuilds the visibility from
		// scratch and no earlier state remains.
		checkAutorotate.setVisibility(View.GONE);
		checkShowPos.setVisibility(View.GONE);
		checkShowDist.setVisibility(View.GONE);
		checkVoiceDist.setVisibility(View.GONE);
		checkVoiceDrift.setVisibility(View.GONE);
		intervalText.setVisibility(View.GONE);
		intervalSpinner.setVisibility(View.GONE);

		// Autorotate and show-position need only the activated box, show-distance also needs
		// raceType 0, and the voice controls also need voiceAssistance. For example, activated
		// with raceType 1 shows just those two boxes.
		if (checkActivated.isChecked())
		{
			checkAutorotate.setVisibility(View.VISIBLE);

			checkShowPos.setVisibility(View.VISIBLE);
			if (raceType == 0)
			{
				checkShowDist.setVisibility(View.VISIBLE);
				if (voiceAssistance)
				{
					checkVoiceDist.setVisibility(View.VISIBLE);
					checkVoiceDrift.setVisibility(View.VISIBLE);
					intervalText.setVisibility(View.VISIBLE);
					intervalSpinner.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	View.OnClickListener activatedClickListener = new ClickDispatcher(this, 7);

	AdapterView.OnItemSelectedListener intervalListener = new ExportSpinnerSelectionListener(this, 1);

	View.OnClickListener applyListener = new ActivityClickListener2(this, 7);

	View.OnClickListener cancelListener = new ActionClickListener(this, 7);

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		int index;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_settings);

		ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(1, 1);
		actionBar.setDisplayOptions(2, 2);
		
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		// Extras must be present; a missing "race_type" reads as 0, which allows the distance and
		// voice options.
		raceType = bd.getInt("race_type");

		checkActivated = (CheckBox)findViewById(R.id.checkbox_activated);
		checkActivated.setOnClickListener(activatedClickListener);
		checkAutorotate = (CheckBox)findViewById(R.id.checkbox_autorotate);
		checkShowPos = (CheckBox)findViewById(R.id.checkbox_show_pos);
		checkShowDist = (CheckBox)findViewById(R.id.checkbox_show_dist);
		checkVoiceDist = (CheckBox)findViewById(R.id.checkbox_voice_dist);
		checkVoiceDrift = (CheckBox)findViewById(R.id.checkbox_voice_drift);
		intervalText = (TextView)findViewById(R.id.text_interval);
		intervalSpinner = (Spinner)findViewById(R.id.spinner_interval);
		ArrayAdapter<String> intervalAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, intervalLabels);
		intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		intervalSpinner.setAdapter(intervalAdapter);
		intervalSpinner.setOnItemSelectedListener(intervalListener);

		Button okButton = (Button)findViewById(R.id.apply);
		okButton.setOnClickListener(applyListener);
		Button cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(cancelListener);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		checkActivated.setChecked(prefs.getBoolean("ol_support_active", false));
		checkAutorotate.setChecked(prefs.getBoolean("autorotate_map", false));
		checkShowPos.setChecked(prefs.getBoolean("ol_support_show_pos", false));
		checkShowDist.setChecked(prefs.getBoolean("ol_support_show_dist", false));
		checkVoiceDist.setChecked(prefs.getBoolean("voice_distance", false));
		checkVoiceDrift.setChecked(prefs.getBoolean("voice_drift", false));

		// Read only here, so a change to this preference takes effect the next time the screen
		// opens.
		voiceAssistance = prefs.getBoolean("voice_assistance", false);

		interval = prefs.getString("voice_drift_interval", "40");
		// Index 2 ("40 sec") is the fallback when the stored value is not in the list, for example
		// "45" selects position 2.
		index = 2;
		for (int i=0; i!=intervalValues.length; i++)
		{
			if (interval.equals(intervalValues[i]))
			{
				index = i;
				break;
			}
		}
		intervalSpinner.setSelection(index);

		// Runs after every checkbox is set, so the first layout matches the stored settings.
		updateVisibility();
	}

}
