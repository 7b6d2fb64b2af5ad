package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.RadioButton;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import g6.c1_2;
import g6.e1_2;
import g6.o0_2;
import g6.p0_2;
import g6.s0_2;
import g6.v0_2;
import g6.x0_2;
import g6.y0_2;
import k6.j_2;

/**
 * Uploads a GPX result file as a multipart POST and shows the server's reply in a dialog. name and
 * sportType are read on the UI thread in onPreExecute, before doInBackground uses them.
 */
final class StravaUploadTask extends AsyncTask<String, Void, String> {
    final StravaUploadActivity activity;
    /**
     * These empty defaults are sent unchanged if nothing is selected.
     */
    String name = "";
    String sportType = "";

    StravaUploadTask(StravaUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final String doInBackground(String... args) {
        o0_2 MULTIPART_FORM_DATA = o0_2.f.b("multipart/form-data");
        // Instantiate client
        v0_2 httpClient = new v0_2();
        // Prepare a multipart request body, should get a JSON response
        p0_2 builder = new p0_2();
        builder.d(s0_2.g);
        builder.b("name", name);
        builder.b("sport_type", sportType);
        builder.b("data_type", "gpx");
        // The leading slash still resolves under the files dir, e.g.
        // files/gpsorienteering/result/run1.gpx.
        builder.a(activity.resultFile, c1_2.c(new File(activity.getFilesDir(), "/gpsorienteering/result/" + activity.resultFile), MULTIPART_FORM_DATA));
        s0_2 requestBody;
        requestBody = builder.c();
        // Now ready to POST our request, so build a request object
        x0_2 requestBuilder = new x0_2();
        requestBuilder.b("Authorization", "Bearer " + activity.accessToken);
        requestBuilder.f();
        requestBuilder.d("POST", requestBody);
        y0_2 request;
        request = requestBuilder.a();
        String responseString;
        // Any exception or an empty body returns "", which onPostExecute reports as no server
        // response.
        try {
            e1_2 response = new j_2(httpClient, request, false).h();
            if (response.a() != null) {
                responseString = response.a().i();
                return responseString;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected final void onPostExecute(String responseMessage) {
        // Server either gives us an error or nothing
        String message;
        // The field is nulled after dismissal, so the dialog is never dismissed twice.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        if (responseMessage.equals("")) {
            message = activity.getString(R.string.strava_no_server_response);
        }
        else {
            try {
                // getString throws JSONException if "error" is absent, so such a reply counts as
                // unexpected. An explicit JSON null comes back as the text "null" and means
                // success.
                message = new JSONObject(responseMessage).getString("error");
                if (!message.equals("null")) {
                    // Duplicate uploads get a localized message; any other error text is shown as
                    // sent.
                    if (message.contains("duplicate")) {
                        message = activity.getString(R.string.strava_duplicate);
                    }
                } else {
                    message = "";
                }
            } catch (JSONException err) {
                message = activity.getString(R.string.strava_unexpected_server_response);
            }
        }

        // Both outcomes share the same OK listener.
        if (!message.equals("")) {
            new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.exclamation)
                    .setTitle(R.string.strava_upload_error).setMessage(message)
                    .setPositiveButton(R.string.ok, activity.logoutDialogListener)
                    .show();
        }
        else {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.strava_upload_complete)
                    .setPositiveButton(R.string.ok, activity.logoutDialogListener)
                    .show();
        }
    }

    @Override
   protected final void onPreExecute() {
        super.onPreExecute();
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        activity.progressDialog.setMessage(activity.getString(R.string.please_wait));
        activity.progressDialog.setOnCancelListener(activity.cancelListener);
        activity.progressDialog.show();
        // Get values from UI components
        name = activity.nameEditText.getText().toString();
        // Get selected sport type
        int selectedId = activity.activityGroup.getCheckedRadioButtonId();
        // -1 means no button is checked, and sportType then stays "".
        if (selectedId != -1) {
            RadioButton activityRadioButton = activity.findViewById(selectedId);
            // A checked button outside these three leaves sportType unchanged.
            switch (activityRadioButton.getId()) {
                case R.id.activity_run:
                    sportType = "Run";
                    break;
                case R.id.activity_ski:
                    sportType = "NordicSki";
                    break;
                case R.id.activity_bike:
                    sportType = "Ride";
            }
        }
    }
}
