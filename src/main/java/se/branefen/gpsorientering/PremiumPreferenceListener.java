/*
 * Guards a settings preference behind premium status and text-to-speech readiness. Returning false
 * from onPreferenceChange keeps the old value. A non-premium user is sent to the premium
 * presentation with start_image 3 under request code 64, and the change is refused.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import premium.PremiumStatus;

final class PremiumPreferenceListener implements Preference.OnPreferenceChangeListener{
    final SettingsActivity activity;

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        // Premium is checked before TTS, so a non-premium user never sees the TTS dialogs.
        if(!PremiumStatus.isPremium(this.activity)) {
            Intent i = new Intent(this.activity, PremiumPresentationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("start_image", 3);
            i.putExtras(bundle);
            this.activity.startActivityForResult(i, 64);
            return false;
        }
        // Only a ttsStatus of 0 lets the new value be stored. A status of 2 offers to install the
        // text-to-speech data, and any other value reports that TTS init failed.
        if(this.activity.ttsStatus == 0)
            return true;
        if(this.activity.ttsStatus != 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(this.activity.getString(R.string.tts_init_failed));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        } else {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
            builder1.setMessage(this.activity.getString(R.string.tts_synth_missing));
            // Yes hands off to OptionsDialogClickListener in mode 6, and No just closes. Either
            // way the preference keeps its old value, since false is returned below.
            builder1.setPositiveButton(R.string.yes, new OptionsDialogClickListener(this.activity, 6));
            builder1.setNegativeButton(R.string.no, null);
            builder1.show();
        }
        return false;
    }

    PremiumPreferenceListener(SettingsActivity activity1) {
        super();
        activity = activity1;
    }
}
