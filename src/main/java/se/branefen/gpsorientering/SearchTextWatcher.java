/*
 * Refilters ResultListFragment's results on every keystroke in its search field by storing the
 * lower-cased text in filterText and calling applyFilter; the before and after callbacks do
 * nothing.
 */
package se.branefen.gpsorientering;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {
    final ResultListFragment owner;

    SearchTextWatcher(ResultListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text sets filterText to "", so applyFilter always runs with the cleared state.
        if (s.length() != 0) {
            owner.filterText = s.toString().toLowerCase();
            owner.applyFilter();
        } else {
            owner.filterText = "";
            owner.applyFilter();
        }
    }
}
