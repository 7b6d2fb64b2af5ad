/*
 * Saves a TrackSettingsActivity checkbox to the default shared preferences on each click. Mode 0
 * writes show_info_general and any other mode writes info_H, each from the box's current checked
 * state. commit() writes synchronously, so the value is stored before the click returns.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class SettingsCheckListener implements View.OnClickListener
{
    final TrackSettingsActivity activity;
    public final int mode;

    public SettingsCheckListener(TrackSettingsActivity a, int m)
    {
        mode = m;
        activity = a;
    }

    @Override
    public final void onClick(View v)
    {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        switch (mode)
        {
            case 0:
                settings = PreferenceManager.getDefaultSharedPreferences(activity);
                editor = settings.edit();
                editor.putBoolean("show_info_general", activity.showInfoGeneralBox.isChecked());
                editor.commit();
                break;

            default:
                settings = PreferenceManager.getDefaultSharedPreferences(activity);
                editor = settings.edit();
                editor.putBoolean("info_H", activity.infoHBox.isChecked());
                editor.commit();
        }
    }
}
