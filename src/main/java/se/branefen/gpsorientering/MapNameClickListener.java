/*
 * Confirms the name for a map being imported. The typed text is sanitized and trimmed, then
 * compared with the "name" of every entry in allMaps. A match or an empty name shows an import
 * error. Otherwise the name becomes mapIdPrefix and the fragment's pendingUri is imported with the
 * spinner's selection.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;

import util.TextUtil;

final class MapNameClickListener implements DialogInterface.OnClickListener{
    final MapListFragment activity;
    final EditText nameField;
    final Spinner spinner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String name = TextUtil.sanitize(this.nameField.getText().toString()).trim();
        boolean flag = false;
        // The scan does not stop at the first match. The duplicate check runs before the empty
        // check, so an empty name that equals a stored empty name reports "already exists".
        for(int i = 0; i < this.activity.allMaps.size(); i++) {
            if(name.equals(((HashMap)this.activity.allMaps.get(i)).get("name"))) {
                flag = true;
            }
        }
        if(flag)
            MapListFragment.showImportError(this.activity, this.activity.getString(R.string.msg_map_already_exist));
        else {
            if(name.isEmpty()) {
                MapListFragment.showImportError(this.activity, this.activity.getString(R.string.illegal_name_empty));
            } else {
                this.activity.mapIdPrefix = name;
                // The selected spinner item is passed as text, through toString, as the third
                // argument to importMapFromUri.
                String s1 = spinner.getSelectedItem().toString();
                MapListFragment.importMapFromUri(this.activity, this.activity.pendingUri, s1);
            }
        }
    }

    MapNameClickListener(MapListFragment mfrag, EditText editText, Spinner spinner) {
        activity = mfrag;
        nameField = editText;
        this.spinner = spinner;
    }
}
