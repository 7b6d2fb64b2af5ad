/*
 * Shows the reduced preference screen from R.xml.settings_at_race and copies each value into its
 * preference's summary when the screen is created. While the activity is in the foreground, it
 * refreshes a summary whenever that value changes. It also locks the screen to portrait or
 * landscape according to a stored preference. The change listener is registered in onResume and
 * removed in onPause.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class SettingsAtRaceActivity extends PreferenceActivity
               implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_at_race);
        // Defaults are taken from R.xml.settings rather than from the race screen's resource. With
        // readAgain false, they are written only once.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        // Initialize the summaries
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            updateSummaries(getPreferenceScreen());
        }
        
        /* Choose portrait or landscape orientation from the preference. */
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing value counts as true, so portrait is used until the user turns the option off.
        boolean forcePortrait = preferences.getBoolean("prefer_portrait_orientation", true);  
        if (forcePortrait) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected final void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume limits summary updates to the time the
        // screen is visible.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected final void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);     
    }

    /**
     * Sets the default summary on the preferences
     * @param pref the preference object whose summary is to be changed
     */
    @SuppressWarnings("deprecation")
    private void updateSummaries(final Preference pref) {

        // Recurses through groups, so only leaf preferences are summarised.
        if (pref instanceof PreferenceGroup) {
                PreferenceGroup prefGroup = (PreferenceGroup) pref;
                for (int i = 0; i < prefGroup.getPreferenceCount(); i++) {
                    updateSummaries(prefGroup.getPreference(i));
                }
            } else {
                updateSummary(pref);
            }
    }

    /**
     * Update preference summary if necessary
      * @param pref the preference object to check
     */
    @SuppressWarnings("deprecation")
    private void updateSummary(final Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // On this screen only normal_punch_distance gets extra text under its entry, and other
            // lists show the bare entry.
            if (pref.getKey().toString().equals("normal_punch_distance")) {
                pref.setSummary(listPref.getEntry() + "\n" + getString(R.string.normal_punch_distance_summary));
            } else {
                pref.setSummary(listPref.getEntry());
            }
        }
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        }
        if (pref instanceof MultiSelectListPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A key that is not on this screen gives null, and updateSummary ignores it because null
        // matches no instanceof check.
        Preference pref = findPreference(key);
        updateSummary(pref);
    }
}
