package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.DialogInterface;

// Multi-choice list in track selection
final class TrackChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final LivetrackActivity activity;
    int count;

    TrackChoiceListener(LivetrackActivity activity) {
        this.activity = activity;
        this.count = activity.runners.size();
    }

    @Override
    public final void onClick(DialogInterface dialog, int id, boolean state) {

        count = state ? count+1 : count-1;
        activity.choiceChecked[id] = state;
        if(count>10) {
            // Over the limit: undo the selection and uncheck the item
            // in the dialog's list view
            activity.choiceChecked[id] = false;
            count--;
            ((AlertDialog)dialog).getListView().setItemChecked(id, false);
        }

    }

}
