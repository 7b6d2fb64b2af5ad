/*
 * Lists the courses that can be imported. It first checks for an active network connection, then
 * attaches the item click listener and starts a CourseListLoadTask to fetch the course index as
 * JSON. courses, courseItems and progressDialog are package-visible so the task and the listener
 * can use them.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

// Logic for listing all available courses registered at leaderboards.worldofo.com
public class WOLListActivity extends AppCompatActivity {
    ProgressDialog progressDialog;
    JSONArray courses = null;
    ListView courseListView = null;
    ArrayList courseItems = new ArrayList();
    /**
     * Static and package-visible, so other classes in the package can read it without an instance
     * of this activity.
     */
    static String courseListUrl = "http://leaderboards.worldofo.com/handledbdata.php?type=index&app=gpsinfo&a=load";
    AdapterView.OnItemClickListener itemClickListener = new CourseListItemClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wol_course_list);
        // Configure the action bar
        ActionBar ab = getSupportActionBar();
        ab.show();
        ab.setDisplayOptions(1, 1);
        ab.setDisplayOptions(2, 2);
        // We need Internet
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null test has to
        // come before isConnected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            // finish only ends the activity after onCreate returns. The else branch is what keeps
            // the list and the load task from being set up without a network.
            finish();
        }
        else {
            // Start to load the list of available courses (in JSON format)
            courseListView = (ListView) findViewById(R.id.runlist);
            courseListView.setOnItemClickListener(itemClickListener);
            new CourseListLoadTask(this, (byte) 0).execute();
        }
    }
}
