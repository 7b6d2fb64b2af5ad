/*
 * Handles list row taps for two screens, chosen by mode. Mode 0 opens an Omaps map when that row's
 * "isPublic" value is "true". Any other mode opens the tapped result through
 * ResultForOneCourseTableActivity.openResult. The activity passed in must match the cast its mode
 * uses.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

final class RowClickListener implements AdapterView.OnItemClickListener{
    public final int mode;
    final AppCompatActivity activity;

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int position, long id) {
        switch(mode) {
            default:
                ResultForOneCourseTableActivity.openResult((ResultForOneCourseTableActivity)activity, position);
                return;

            case 0:
                // Only the exact string "true" counts as public. A public row starts
                // OmapsMapActivity with the row's "id" under request code 42. Any other row gets a
                // fixed Swedish alert saying the map is not public, with an OK button.
                if(((String)((HashMap)((OmapsListActivity)activity).maps.get(position)).get("isPublic")).equals("true")) {
                    Intent i = new Intent((OmapsListActivity)activity, OmapsMapActivity.class);
                    Bundle b = new Bundle();
                    b.putString("id", (String)((HashMap)((OmapsListActivity)activity).maps.get(position)).get("id"));
                    i.putExtras(b);
                    ((OmapsListActivity)activity).startActivityForResult(i, 42);
                } else {
                    (new AlertDialog.Builder((OmapsListActivity)activity)).setMessage("Kartan \u00e4r inte publik. Var v\u00e4nlig och kontakta klubben/organisationen f\u00f6r mer information!").setNeutralButton("OK", null).show();
                }
                return;
        }
    }

    public RowClickListener(AppCompatActivity activity1, int i) {
        mode = i;
        activity = activity1;
    }
}
