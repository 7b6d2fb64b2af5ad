package se.branefen.gpsorientering;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the position of the map shown in WebMapInfoActivity in Google Maps. Without an app for
 * the link nothing happens.
 */
final class OpenGoogleMapsClickListener implements View.OnClickListener {
    final WebMapInfoActivity activity;

    OpenGoogleMapsClickListener(WebMapInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Uri uri = Uri.parse("http://maps.google.com/maps?z=8&t=h&q=loc:" + activity.latText + "+" + activity.lonText);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No app available to show the location
        }
    }
}
