/*
 * Shows the preference screen from R.xml.settings, fills each preference's summary with its
 * current value, and keeps those summaries current while the screen is in the foreground. onCreate
 * applies the defaults and walks the preference tree through updateSummaries into updateSummary.
 * It also starts a text-to-speech engine, whose result arrives in onInit and is kept in ttsStatus.
 * onResume registers the activity as a shared-preference listener and onPause removes it, so
 * onSharedPreferenceChanged refreshes summaries only while the screen is visible. onDestroy stops
 * and releases the speech engine.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class SettingsActivity extends PreferenceActivity
        implements TextToSpeech.OnInitListener,
                    SharedPreferences.OnSharedPreferenceChangeListener {

    private TextToSpeech textToSpeech;
    /**
     * Speech engine state: -1 until onInit runs, then 0 when US English is usable, 1 when the
     * engine failed to start, and 2 when the language data is missing or not supported.
     */
    int ttsStatus = -1;

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // With readAgain false, defaults from the resource are written only the first time, so
        // values the user has already chosen are not overwritten.
        PreferenceManager.setDefaultValues(SettingsActivity.this, R.xml.settings, false);

        // Initialize the summaries
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            updateSummaries(getPreferenceScreen());
        }

        // Initialize the text-to-speech service
        textToSpeech = new TextToSpeech(this, this);
        // The speech engine initialises asynchronously and reports to onInit. The change listener
        // for voice_assistance is built with this activity; as an OnPreferenceChangeListener, its
        // return value decides whether the new value is stored.
        findPreference("voice_assistance").setOnPreferenceChangeListener(new PremiumPreferenceListener(this));
    }

    @Override
    public final void onInit(final int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The language call is what tells whether speech is usable. Any result other than
            // missing data or not supported counts as success, which is status 0.
            int result = textToSpeech.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsStatus = 2;
            } else {
                ttsStatus = 0;
            }
        } else {
            ttsStatus = 1;
        }
    }

    @Override
    public final void onDestroy() {
        // Don't forget to shutdown text-to-speech
        if (textToSpeech != null) {
            // stop ends any speech in progress before shutdown releases the engine. The null check
            // covers a destroy that happens before onCreate has assigned it.
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected final void onPause() {
        super.onPause();
        // Must mirror the registration in onResume, so that summaries are only updated while this
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected final void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    DialogInterface.OnClickListener settingsDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                                     final int which) {
                    // Both buttons only close the dialog, and any other button value is ignored.
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;

                    default:
                        break;
                }
                }
            };

    /**
     * Sets the default summary on the preferences
     * @param pref the preference object whose summary is to be changed
     */
    @SuppressWarnings("deprecation")
    private void updateSummaries(final Preference pref) {

        // Groups, including the root screen and any categories, are walked depth-first, so only
        // leaf preferences reach updateSummary.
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
            // These two list keys get an explanatory string on a new line below the selected
            // entry. Every other list shows only its entry.
            if (pref.getKey().toString().equals("normal_punch_distance")) {
                pref.setSummary(listPref.getEntry() + "\n" + getString(R.string.normal_punch_distance_summary));
            } else if (pref.getKey().toString().equals("max_map_texture_size")) {
                pref.setSummary(listPref.getEntry() + "\n" + getString(R.string.max_map_texture_summary));
            }else {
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
        // findPreference returns null for a key that is not on this screen. A null fails every
        // instanceof test in updateSummary, so such changes leave the screen untouched.
        Preference pref = findPreference(key);
        updateSummary(pref);
    }
}
