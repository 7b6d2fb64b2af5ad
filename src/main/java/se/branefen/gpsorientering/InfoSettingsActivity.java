/*
 * Shows the preference screen defined in the info_settings XML resource, whose values the
 * framework keeps in the default shared preferences.
 */
package se.branefen.gpsorientering;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Activity showing the info settings.
 * 
 *
 */
@SuppressWarnings("deprecation")
public class InfoSettingsActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        //Get preferences from xml-file
        addPreferencesFromResource(R.xml.info_settings);

    }
}
