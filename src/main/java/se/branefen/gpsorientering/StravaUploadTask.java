/*
 * Uploads a result GPX file to the Strava uploads API in the background and reports the outcome in
 * a dialog. onPreExecute runs first on the UI thread. It shows a progress dialog, stored on the
 * activity with the activity's cancel listener, and reads the activity name and sport type from
 * the form. doInBackground then posts them as a multipart form with the file and the activity's
 * bearer token. It returns the body text, or "" on failure. onPostExecute closes the progress
 * dialog and turns the JSON "error" field into a message.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.RadioButton;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class StravaUploadTask extends AsyncTask<String, Void, String> {
    final StravaUploadActivity activity;
    /**
     * Both start empty and are filled by onPreExecute before doInBackground reads them.
     */
    String name = "";
    String sportType = "";

    StravaUploadTask(StravaUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final String doInBackground(String... args) {
        // Also used as the media type of the file part below.
        MediaType MULTIPART_FORM_DATA = MediaType.get("multipart/form-data");
        // Instantiate client
        OkHttpClient httpClient = new OkHttpClient();
        // Prepare a multipart request body, should get a JSON response
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("name", name);
        builder.addFormDataPart("sport_type", sportType);
        builder.addFormDataPart("data_type", "gpx");
        // The file part is named after activity.resultFile and read from gpsorienteering/result
        // under the app's files directory.
        builder.addFormDataPart("file", activity.resultFile, RequestBody.create(new File(activity.getFilesDir(), "/gpsorienteering/result/" + activity.resultFile), MULTIPART_FORM_DATA));
        MultipartBody requestBody;
        requestBody = builder.build();
        // Now ready to POST our request, so build a request object
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.header("Authorization", "Bearer " + activity.accessToken);
        // The upload URL is the task's own, so callers' arguments (none, or the URL) are not read.
        requestBuilder.url("https://www.strava.com/api/v3/uploads");
        requestBuilder.method("POST", requestBody);
        Request request;
        request = requestBuilder.build();
        try {
            Response response = httpClient.newCall(request).execute();
            // Only a present body is returned; a missing body or any exception, such as a network
            // failure, falls through to "".
            if (response.body() != null) {
                return response.body().string();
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
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        // Responses are mapped as follows. "" gives the no-response text. JSON whose "error" reads
        // "null" gives "" (success). An error containing "duplicate" gives the duplicate text, and
        // other errors are shown as sent. Text that is not JSON, or has no "error" key, gives the
        // unexpected-response text.
        if (responseMessage.equals("")) {
            message = activity.getString(R.string.strava_no_server_response);
        }
        else {
            try {
                message = new JSONObject(responseMessage).getString("error");
                if (!message.equals("null")) {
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

        // An empty message is the only success signal; both dialogs use the same OK listener with
        // mode 5.
        if (!message.equals("")) {
            new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.exclamation)
                    .setTitle(R.string.strava_upload_error).setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogActionListener(activity, 5))
                    .show();
        }
        else {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.strava_upload_complete)
                    .setPositiveButton(R.string.ok, new DialogActionListener(activity, 5))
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
        // -1 means no button is checked, so sportType stays ""; a checked ID matching none of the
        // three cases also leaves it unchanged.
        if (selectedId != -1) {
            RadioButton activityRadioButton = activity.findViewById(selectedId);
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
