package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Activity for downloading height data for the course. */
public class CourseHeightDataFetchActivity extends Activity {
    private String fetchTimes = "";
    private Button fetchButton = null;
    private Button cancelButton = null;
    private TextView fetchInfoView = null;
    private TextView limitationView = null;
    private String apiKey = "YOUR_API_KEY";
    private String elevationUrl = "https://maps.googleapis.com/maps/api/elevation/xml?";
    private String courseId;
    Course course;
    int fetchPhase = 1;
    DownloadTask elevationTask = null;
    ProgressDialog progressDialog = null;
    private float sampleSpacing = 0;

    // Parses the response from the elevation service.
    static void handleResponse(CourseHeightDataFetchActivity activity, String response) {
        // Set a generic failure message. More specific ones are set from specific problem messages
        // below
        String failureMessage = activity.getString(R.string.failed_to_get_data);
        boolean success = true;
        // Parse the result using XML
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // Create input source from the retrieved server response
            InputSource is = new InputSource(new StringReader(response));
            Document doc = dBuilder.parse(is);
            doc.getDocumentElement().normalize();

            // Get the reported status to check if the query was successful
            NodeList lst = doc.getElementsByTagName("status");
            if (lst.getLength() > 0) {
                Node nel = lst.item(0);
                if (nel.getNodeType() == Node.ELEMENT_NODE) {
                    // The status text is the first child of the status element.
                    String status = ((Element) nel).getChildNodes().item(0).getNodeValue();
                    if (status.equals("OK")) {
                        // Success. Record the received data and trigger further processing/
                        // reporting
                        if (activity.fetchPhase == 1) {
                            // Entries for all control are available at once
                        	NodeList segments = doc.getElementsByTagName("result");
                            for (int i = 0; i < segments.getLength(); i++) {
                                // For each control, save the height offset of that control
                                // against mean sea level, to later calculate height difference
                                // between controls.
                                int offset = -100000;
                                String value = "";
                                Node nel2 = segments.item(i);
                                if (nel2.getNodeType() == Node.ELEMENT_NODE) {
                                    NodeList lst2 = ((Element) nel2).getElementsByTagName(
                                            "elevation");
                                    if (lst2.getLength() > 0) {
                                        // The height (m. above MSL) for the current control
                                        Element nel3 = (Element) lst2.item(0);
                                        if (nel3 != null) {
                                            value = nel3.getChildNodes().item(0).getNodeValue();
                                            offset = (int) Double.parseDouble(value);
                                        }
                                    }
                                }
                                ((ControlMarker) activity.course.getControls().elementAt(i)).offset = offset;
                            }
                            activity.course.saveToFile(activity, activity.course.getUsername());
                            // Initate the second query, to download data for the elevation profile
                            // Calculate a sample density of one sample per 30 m, with at least
                            // 2 and at most 500 samples for a query.
                            activity.fetchPhase = 2;
                            
                            // Example: 4500 m gives 4500/30 + 1 = 151 samples spaced 30 m apart.
                            // 20 m gives 1, raised to 2, spaced 20 m apart. 30000 m gives 1001,
                            // capped at 500, spaced about 60.1 m apart.
                            int samples = activity.course.getTotalDistance();
                            samples /= 30;
                            samples += 1;
                            samples = Math.max(2, Math.min(500, samples));
                            // The spacing is divided by samples - 1 because both endpoints of the
                            // path are sampled. The clamp to at least 2 keeps the divisor
                            // non-zero.
                            activity.sampleSpacing = (float) activity.course.getTotalDistance() /
                                    (samples - 1);
                            String url = activity.buildUrl(activity.fetchPhase, samples);
                            activity.elevationTask = new DownloadTask(activity);
                            activity.elevationTask.execute(url);
                        } else if (activity.fetchPhase == 2) {
                            NodeList segments = doc.getElementsByTagName("result");
                            if (segments.getLength() > 0) {
                                // Store the values as a string of comma-separated integers
                                String profile = "";
                                // Record the height values for the elevation profile
                                for (int i = 0; i < segments.getLength(); i++) {
                                    // Unlike phase 1, a sample without an elevation is stored as 0
                                    // here.
                                    int offset = 0;
                                    String value = "";
                                    Node nel2 = segments.item(i);
                                    if (nel2.getNodeType() == Node.ELEMENT_NODE) {
                                        NodeList lst2 = ((Element) nel2).getElementsByTagName(
                                                "elevation");
                                        if (lst2.getLength() > 0) {
                                            // The height (m. above MSL) for the current sample
                                            Element nel3 = (Element) lst2.item(0);
                                            if (nel3 != null) {
                                                value = nel3.getChildNodes().item(0).getNodeValue();
                                                offset = (int) Double.parseDouble(value);
                                            }
                                        }
                                    }
                                    profile += Integer.toString(offset);
                                    profile += ",";
                                }
                                // Remove the last comma
                                profile = profile.substring(0, profile.length() - 1);
                                activity.course.setElevationProfile(profile, activity.sampleSpacing);
                                activity.course.saveToFile(activity, activity.course.getUsername());
                            }
                            // Record the timestamp of the latest fetch, to keep within rate limits.
                            activity.recordFetch();
                            if (activity.progressDialog != null)
                                activity.progressDialog.dismiss();
                            
                            // Back to the calling activity
                            activity.setResult(219);
                            activity.finish();
                        }
                    } else {
                        success = false;
                        if (status.equals("OVER_QUERY_LIMIT")) {
                            failureMessage = activity.getString(R.string.height_data_over_query_limit);
                        } else {
                            failureMessage = activity.getString(
                                    R.string.height_data_other_fetch_error) + ": " + status;
                        }
                    }
                } else { // nel not an ELEMENT_NODE
                    success = false;
                }
            } else { // No 'status' section returned
                success = false;
            }
        } catch (Exception e) {
            if (activity.progressDialog != null)
                activity.progressDialog.dismiss();
            String msg = e.getMessage();
            // A dialog must not be shown on an activity that is finishing, because its window may
            // already be gone.
            if (!activity.isFinishing())
                new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.download_failed))
                .setMessage("Exception:" + msg)
                .setNegativeButton(activity.getString(R.string.ok), null)
                .show();
            return;
        }
        // On success the progress dialog is not dismissed here, because phase 1 goes on into the
        // phase 2 request and phase 2 dismisses it before finishing the activity.
        if (success)
            return;
        // Service call failed
        if (activity.progressDialog != null)
            activity.progressDialog.dismiss();
        if (!activity.isFinishing())
            new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.download_failed))
                .setMessage(failureMessage)
                .setNegativeButton(activity.getString(R.string.ok), null)
                .show();
    }

    // Create URL for the query
    final String buildUrl(int fetchPhase, int samples) {
        // Up to six decimals. For example, 18.0686123 is formatted as "18.068612". The symbols are
        // fixed because some locales use a comma as the decimal separator, and that would clash
        // with the comma between the two coordinates.
        DecimalFormat format = new DecimalFormat("#.######");
        // Use period as decimal separator and '-' as minus sign
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setMinusSign('-');
        format.setDecimalFormatSymbols(symbols);

        String url = elevationUrl;
        // Phase 1 asks for the exact control positions. Phase 2 asks for the path through them,
        // resampled to the given count, so samples is ignored in phase 1.
        if (fetchPhase == 1)
        	url += "locations=";
        else
        	url += "path=";
        for (ControlMarker cm : (Vector<ControlMarker>) course.getControls()) {
            url += format.format(cm.posX) + "," + format.format(cm.posY);
            // %7C is the URL-encoded '|' that separates points. At least one control is needed,
            // because the line after this loop strips three characters unconditionally.
            url += "%7C";
        }
        url = url.substring(0, url.length() - 3); // Remove last "%7C"
        if (fetchPhase == 2) {
        	// Parameters for sampled path width downsampling to the given number of samples
        	url += "&samples=";
        	url += Integer.toString(samples);
        }
        // Add the API key
        url += "&key=" + apiKey;
        return url;
    }

    // Keep track of latest height data fetches to avoid exceeding maximum number of queries
    // in rolling 24 hour period
    void recordFetch() {
        String newfetch = Long.toString(System.currentTimeMillis());
        // "".split(",") returns one empty element, not zero, so the empty string is checked before
        // the array length is used.
        String fetches[] = fetchTimes.split(",");
        if (fetchTimes.equals(""))
            fetchTimes = newfetch;
        else if (fetches.length == 10) {
            fetchTimes = "";
            for (int i = 1; i < 10; i++) {
                fetchTimes += fetches[i];
                fetchTimes += ",";
            }
            fetchTimes += newfetch;
        } else {
            fetchTimes += ",";
            fetchTimes += newfetch;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("heightFetches", fetchTimes);
        // commit writes synchronously, so the record is stored before the activity finishes.
        editor.commit();
    }

    View.OnClickListener fetchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Initiate the first query, to download control heights
            fetchPhase = 1;
            String url = buildUrl(fetchPhase, 1);
            // Show the progress dialog
            String started = getString(R.string.downloading_geodata);
            progressDialog = ProgressDialog.show(CourseHeightDataFetchActivity.this, started, "", true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("");
            // Cancelling the dialog goes through cancelListener, which stops the task and leaves
            // with RESULT_CANCELED.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancelListener);
            // Initiate the fetch.
            elevationTask = new DownloadTask(CourseHeightDataFetchActivity.this);
            elevationTask.execute(url);
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            // Cancel the fetch
            try {
                elevationTask.cancel(false);
            }
            catch (Exception e) {
                new AlertDialog.Builder(CourseHeightDataFetchActivity.this)
                    .setTitle(getString(R.string.download_failed))
                    .setMessage(e.toString())
                    .setNegativeButton(getString(R.string.ok), null)
                    .show();
            }
            // Return to calling activity
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_height_data);

        Bundle gotData = getIntent().getExtras();
        courseId = gotData.getString("courseid");
        gotData.getString("postAction");

        fetchButton = (Button) findViewById(R.id.fetch_heights);
        fetchButton.setOnClickListener(fetchClickListener);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelClickListener);
        fetchInfoView = (TextView) findViewById(R.id.height_data_fetch_info);
        limitationView = (TextView) findViewById(R.id.limitation_text);

        // Check latest fetches to determine how many fetches are still available
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fetchTimes = prefs.getString("heightFetches", "");
        // Load course data from file
        course = new Course(courseId);
        course.loadFromFile(CourseHeightDataFetchActivity.this);
        long now = System.currentTimeMillis();
        // At most 10 fetches are allowed within 24 hours. Count the free ones; if there are
        // none, this becomes the time when the next fetch is allowed.
        String fetches[] = fetchTimes.split(",");
        // nextFetch holds two kinds of value: 0 to 10 is the number of free fetches, anything
        // larger is the epoch time in ms when the next fetch is allowed. It starts at 10 so that
        // having no recorded fetches means all ten are free.
        long nextFetch = 10;
        if (!fetchTimes.equals("")) {
            int free = 10 - fetches.length;
            nextFetch = Long.parseLong(fetches[0]) + 24 * 3600 * 1000;
            // Timestamps are stored oldest first, so the loop stops at the first one still inside
            // the 24 hour window. Example: ten entries, the two oldest expired, gives free = 0 + 2
            // = 2. If the list is full and the oldest is not expired, free stays 0 and nextFetch
            // keeps that entry's time plus 24 h.
            for (int i = 0; i < fetches.length; i++) {
                nextFetch = Long.parseLong(fetches[i]) + 24 * 3600 * 1000;
                if (now > nextFetch)
                    free++;
                else
                    break;
            }
            if (free != 0)
                nextFetch = free;
        }

        // With 3 or fewer free fetches the count is shown and the user must press fetch. With 4 to
        // 10 the fetch starts at once with the controls hidden. Any larger value is a timestamp
        // and is shown as a date.
        if (nextFetch <= 3) {
            String info = getString(R.string.height_data_fetch_remaining) + ": ";
            info += Long.toString(nextFetch);
            fetchInfoView.setText(info);
        } else if (nextFetch <= 10) {
            // Just go ahead with it
            fetchInfoView.setVisibility(View.GONE);
            limitationView.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            fetchButton.setVisibility(View.GONE);
            fetchButton.performClick();
        } else {
            fetchButton.setVisibility(View.GONE);
            Date nextFetchDate = new Date(nextFetch);
            // This uses the device's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String nextDateTime = df.format(nextFetchDate);

            fetchInfoView.setText(getString(R.string.height_data_fetch_next) + ": " +
                    nextDateTime);
        }
    }
}
