package se.branefen.gpsorientering;

import android.view.View;
import android.widget.AdapterView;

/**
 * Source spinner of WebSearchActivity: MapArchive (0) searches by country, OMaps (1) by distance
 * from the GPS position, so only the matching choice is shown.
 */
final class SourceSelectedListener implements AdapterView.OnItemSelectedListener {
    final WebSearchActivity activity;

    SourceSelectedListener(WebSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int byDistance = position == 1 ? View.VISIBLE : View.GONE;
        int byCountry = position == 1 ? View.GONE : View.VISIBLE;
        activity.distanceTitleView.setVisibility(byDistance);
        activity.distanceSpinner.setVisibility(byDistance);
        activity.countryTitleView.setVisibility(byCountry);
        activity.countrySpinner.setVisibility(byCountry);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
