/*
 * Opens the result table for an item tapped in ResultListFragment's filtered list, or closes the
 * host activity when there are no results. The position indexes filteredResults, so it must match
 * the list the adapter shows. The file name gets ".gpx" appended and is passed with the course ID,
 * and the table starts under request code 3.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

final class ResultItemClickListener implements AdapterView.OnItemClickListener {
    final ResultListFragment owner;

    ResultItemClickListener(ResultListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View v, int position, long id) {
        if (!owner.hasResults) {
            owner.getActivity().finish();
        } else {
            owner.filterField.clearFocus();
            // Remember selected index
            owner.selectedIndex = position;
            // Prepare call to result table
            String selectedResultFileName = owner.filteredResults.get(position).get("filename");
            Intent intent = new Intent(owner.getActivity(), ResultTableActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("resultfile", selectedResultFileName + ".gpx");
            bundle.putString("courseid", owner.filteredResults.get(position).get("courseid"));
            intent.putExtras(bundle);
            owner.startActivityForResult(intent, 3);
        }
    }
}
