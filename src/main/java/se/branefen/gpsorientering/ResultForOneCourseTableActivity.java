/*
 * Shows all stored results for one course as a ranked list, plus a summary of one highlighted
 * result, and lets the user open, inspect, publish or import results. onCreate reads the course
 * id, name and race type from the intent and binds the views. reloadResults then gets the results
 * from CourseResults, highlights the most recently started one and calls refreshTable, which sorts
 * them, builds the row maps and fills the list and summary. The results vector and the rows list
 * are kept in the same order, so one list position indexes both. Child screens and uploads report
 * back through onActivityResult and onUploadFinished, which reload the results or recheck whether
 * publishing is offered.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.mapimport.Checkpoint;
import app.mapimport.MapActionListener;
import app.mapimport.PathUtil;
import app.mapimport.Overlay;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import premium.PremiumStatus;

/**
 * The two interfaces supply the onResultsLoaded and onUploadFinished callbacks overridden below.
 * This activity is passed as both arguments to CourseResults and ResultsSharedView.
 */
public class ResultForOneCourseTableActivity extends AppCompatActivity implements
        Overlay, MapActionListener {

    String courseId;
    private String courseName;
    /**
     * The value 2 selects the rogaining layouts, the score column and the rogaining detail screen;
     * any other value uses the standard ones.
     */
    int raceType = 0;

    private ListView resultListView = null;
    private TableLayout resultTable = null;
    private TextView nameText = null;
    private TextView startTimeText = null;
    private TextView placeText = null;
    private TextView timeText = null;
    private TextView scoreText = null;
    private Button publishButton = null;
    private TextView spacerView = null;

    private final static int MENU_IMPORTRESULT = 2;
    private final static int MENU_HELP = 4;
    private final static int MENU_SHARE_WEBLINK = 5;

    private CourseResults resultLoader = null;

    /**
     * Holds one HashMap of display strings per result, under the keys name, place, result, score,
     * manual, paused, support and starttime. refreshTable rebuilds it in the same order as
     * results.
     */
    private ArrayList rows = new ArrayList();

    /**
     * Holds the Checkpoint records for this course from CourseResults; refreshTable re-sorts it in
     * place.
     */
    Vector results = new Vector();
    /**
     * Holds the id of the highlighted result, or an empty string when the course has none. The id
     * survives re-sorting, so refreshTable can find its new position.
     */
    String selectedResultId = "";
    String selectedResultFile = "";
    /**
     * Names a file in the result folder to delete once an upload finishes; an empty string means
     * none is pending.
     */
    String pendingDeleteFile = "";
    /**
     * Gives the position of the highlighted result in rows and results after refreshTable, or -1
     * when there is none.
     */
    int selectedIndex = 0;

    /**
     * A tapped row opens the result at the same position in results, which works because rows and
     * results share their order.
     */
    AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView av, View v, int index, long arg3) {
                    openResult(ResultForOneCourseTableActivity.this, index);
                }
            };

    private View.OnClickListener publishClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    ResultsSharedView rm = new ResultsSharedView(ResultForOneCourseTableActivity.this,
                            ResultForOneCourseTableActivity.this);
                    // Publishes the highlighted result under the runner name shown in its row, so
                    // selectedIndex must point at a valid row.
                    HashMap row = (HashMap) rows.get(selectedIndex);
                    rm.publish(courseId, courseName, selectedResultFile, (String) row.get("name"));
                }
            };

    /**
     * Performs the same publish action as the button, as a dialog button handler.
     */
    DialogInterface.OnClickListener confirmListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ResultsSharedView rm = new ResultsSharedView(ResultForOneCourseTableActivity.this,
                            ResultForOneCourseTableActivity.this);
                    HashMap row = (HashMap) rows.get(selectedIndex);
                    rm.publish(courseId, courseName, selectedResultFile, (String) row.get("name"));
                }
            };

    DialogInterface.OnClickListener cancelListener =
            new DialogInterface.OnClickListener() {
                // Ignores the press, so cancelling publishes nothing.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            };

    View.OnClickListener detailsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle router = new Bundle();
            router.putString("resultfile", selectedResultFile);

            // Rogaining results open in their own entry table and all others in the standard one;
            // both screens get only the highlighted result file.
            if (raceType == 2) {
                Intent intent = new Intent(ResultForOneCourseTableActivity.this, ResultEntryRogainerTableActivity.class);
                intent.putExtras(router);
                startActivity(intent);
            } else {
                Intent intent = new Intent(ResultForOneCourseTableActivity.this, ResultEntryStandardTableActivity.class);
                intent.putExtras(router);
                startActivity(intent);
            }
        }
    };

    /**
     * Request code 3 makes onActivityResult reload the results when the viewer returns code 219.
     * The aborted flag is put only when it is true, so it is absent otherwise.
     */
    static void openResult(ResultForOneCourseTableActivity activity, int index) {
        Intent intent = new Intent(activity, ResultTableActivity.class);
        Bundle router = new Bundle();
        router.putString("resultfile", ((Checkpoint) activity.results.get(index)).fileName);
        router.putString("courseid", ((Checkpoint) activity.results.get(index)).courseId);

        if (((Checkpoint) activity.results.get(index)).aborted) {
            router.putBoolean("aborted", true);
        }

        intent.putExtras(router);
        activity.startActivityForResult(intent, 3);
    }

    private void reloadResults() {

        rows.clear();
        int selected = 0;

        // A new loader is created on each reload and kept, so onResultsLoaded later reads from
        // this same loader.
        resultLoader = new CourseResults(this, this, courseId);
        results = resultLoader.getSortedResults();

        String resultId = "";
        String resultFile = "";

        // pick the most recently started result
        if (results.size() > 0) {
            // The strict greater-than keeps the earliest index on ties. For example, start times
            // A, C, B select C. The order used is that of compareTo on the startTime values.
            for (int i = 0; i < results.size(); i++) {
                if (((Checkpoint) results.get(i)).startTime.
                        compareTo(((Checkpoint) results.get(selected)).startTime) > 0) {
                    selected = i;
                }
            }
            resultId = ((Checkpoint) results.get(selected)).resultId;
        }

        selectedResultId = resultId;
        if (!selectedResultId.equals("")) {
            // Finds the file for the chosen id; if several entries share the id, the last one
            // wins.
            for (int i = 0; i < results.size(); i++) {
                if (((Checkpoint) results.get(i)).resultId.equals(selectedResultId)) {
                    resultFile = ((Checkpoint) results.get(i)).fileName;
                }
            }
        }
        selectedResultFile = resultFile;
        // Publish visibility depends on the new selection, so it is recomputed before the table is
        // drawn.
        updatePublishVisibility();
        refreshTable();
    }

    /**
     * Turns milliseconds into minutes and zero-padded seconds. For example, 125000 ms gives 125 s,
     * so 5 s and 2 min, shown as "2:05".
     */
    static String formatTime(long value) {
        String displayTime;
        long timeRem = value / 1000;
        long seconds = timeRem % 60;
        // Minutes are not folded into hours, so 3725000 ms gives "62:05".
        long minutes = (timeRem - seconds) / 60;
        DecimalFormat formatter = new DecimalFormat("00");
        displayTime = Integer.toString((int) minutes) + ":" +
                formatter.format(seconds);
        return displayTime;
    }

    private void refreshTable() {
        // sort results
        Collections.sort(results, new RecordOrderComparator());

        rows.clear();

        // place rises for every row in sorted order, including DNF and DSQ rows. Those rows show
        // their marker instead of a number and their score in parentheses.
        int place = 1;
        Iterator it = results.iterator();
        HashMap row;

        while (it.hasNext()) {
            row = new HashMap();
            Checkpoint result = (Checkpoint) it.next();
            row.put("name", result.username);
            // An aborted result takes precedence over a forced punch in the place column.
            if (result.aborted) {
                row.put("place", "DNF");
                row.put("result", "---");
                row.put("score", "(" + Integer.toString(result.score) + ")");
            } else if (result.forcedPunch) {
                row.put("place", "DSQ");
                row.put("result", formatTime(result.time));
                row.put("score", "(" + Integer.toString(result.score) + ")");
            } else {
                row.put("place", Integer.toString(place));
                row.put("result", formatTime(result.time));
                row.put("score", Integer.toString(result.score));
            }
            // A forced punch outranks a manual one, so a result with both shows F.
            if (result.forcedPunch) {
                row.put("manual", "F");
            } else if (result.manualPunch) {
                row.put("manual", "M");
            } else {
                row.put("manual", "");
            }
            if (result.pausedRace) {
                row.put("paused", "P");
            } else {
                row.put("paused", "");
            }
            if(result.usedSupport) {
                row.put("support", "S");
            } else{
                row.put("support", "");
            }
            row.put("starttime", result.startTime);
            rows.add(row);
            place++;
        }

        // selectedIndex stays -1 only when no id is selected. If an id is set but not found, it
        // stays 0 and the first row is highlighted.
        selectedIndex = -1;
        int index = 0;
        if (!selectedResultId.equals("")) {
            selectedIndex = 0;
            while (index < results.size()) {
                if (((Checkpoint) results.get(index)).resultId.equals(selectedResultId)) {
                    selectedIndex = index;
                }
                index++;
            }
        }
        // With no highlighted result the summary table is hidden, and the name field shows a
        // placeholder message instead.
        if (selectedIndex == -1) {
            resultTable.setVisibility(View.GONE);
            nameText.setText(R.string.you_have_no_result_yet);
        } else {
            resultTable.setVisibility(View.VISIBLE);

            nameText.setText((String) ((HashMap) rows.get(selectedIndex)).get("name"));
            placeText.setText(getString(R.string.place) + ": " +
                    (String) ((HashMap) rows.get(selectedIndex)).get("place"));
            startTimeText.setText((String) ((HashMap) rows.get(selectedIndex)).get("starttime"));
            timeText.setText(getString(R.string.time) + ": " +
                    (String) ((HashMap) rows.get(selectedIndex)).get("result"));
            scoreText.setText(getString(R.string.score) + ": " +
                    (String) ((HashMap) rows.get(selectedIndex)).get("score"));
        }

        SimpleAdapter rd;

        // The rogaining row layout adds a score column. Both adapters map each key in the from
        // array to the view id at the same position in the to array.
        if(raceType == 2) {

             rd = new SimpleAdapter(this, rows, R.layout.course_rogain_result_row,
                    new String[]{"place", "name", "score", "result", "manual", "paused", "support", "starttime"},
                    new int[]{R.id.PLACE, R.id.NAME, R.id.SCORE, R.id.RESULT, R.id.MANUAL_PUNCH, R.id.PAUSED,
                            R.id.USED_SUPPORT, R.id.START_TIME});
            resultListView.setAdapter(rd);

        } else {
            rd = new SimpleAdapter(this, rows, R.layout.course_result_row,
                    new String[]{"place", "name", "result", "manual", "paused", "support", "starttime"},
                    new int[]{R.id.PLACE, R.id.NAME, R.id.RESULT, R.id.MANUAL_PUNCH, R.id.PAUSED,
                            R.id.USED_SUPPORT,R.id.START_TIME});
            resultListView.setAdapter(rd);
        }
    }

    private void updatePublishVisibility() {
        int premiumStatus = PremiumStatus.getLoginState();
        SharingStore store = new SharingStore(getApplicationContext());
        // Publishing is offered only when all of these hold: the course is shared, a result and
        // its file are selected, that result is neither shared nor private, and the login state is
        // 1 or 2. Otherwise the spacer takes the button's place.
        if (!store.isCourseShared(courseId) || selectedResultId.equals("") ||
                selectedResultFile.equals("") ||
                store.isResultShared(selectedResultId) ||
                store.hasPrivateItem(selectedResultId) ||
                (premiumStatus != 2 &&
                        premiumStatus != 1)) {
            publishButton.setVisibility(View.GONE);
            spacerView.setVisibility(View.VISIBLE);
        } else {
            publishButton.setVisibility(View.VISIBLE);
            spacerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResultsLoaded() {
        // Refetches from the loader kept by reloadResults and redraws. The selected id and the
        // publish visibility are left unchanged.
        results = resultLoader.getSortedResults();
        refreshTable();
    }


    @Override
    public void onUploadFinished(boolean success, String loadedResultFile) {
        // The pending file is deleted whatever the success flag says, and then cleared so it is
        // deleted at most once. The return value of delete is not checked.
        if (!pendingDeleteFile.equals("")) {
            String path = PathUtil.joinPath(getFilesDir(), "/gpsorienteering/result");
            File file = new File(path);
            file = new File(file, pendingDeleteFile);
            file.delete();
            pendingDeleteFile = "";
        }
        // An upload can change what is shared, so the publish button is rechecked.
        updatePublishVisibility();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 219 from the result viewer (request 3) or the importer (request 52) means the
        // results may have changed, so both reload. Other codes are ignored, including those from
        // the premium screen's request 64.
        if (resultCode == 219 && requestCode == 3) {
            // Returned from ResultTableActivity
            reloadResults();
        }
        if (resultCode == 219 && requestCode == 52) {
            // Results were imported
            reloadResults();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The starting intent must carry extras, because the bundle is read without a null check.
        courseId = extras.getString("courseid");
        courseName = extras.getString("coursename");
        raceType = extras.getInt("racetype");

        extras.getInt("nbCheckpoints");
        extras.getInt("courselength");

        // The layout must match raceType, because refreshTable later fills the list with the row
        // layout chosen by the same test.
        if(raceType == 2) {
            setContentView(R.layout.course_rogain_result_table);
        } else {
            setContentView(R.layout.course_result_table);
        }


        ActionBar d=getSupportActionBar();

        d.show();

        // Among ActionBar flags, 1 is DISPLAY_USE_LOGO and 2 is DISPLAY_SHOW_HOME. Each call sets
        // one flag under its own mask and leaves the other options untouched.
        d.setDisplayOptions(1,1);
        d.setDisplayOptions(2,2);

        // All views are bound before reloadResults, because refreshTable and
        // updatePublishVisibility write to them.
        resultListView = (ListView) findViewById(R.id.courseresultlist);
        resultListView.setOnItemClickListener(itemClickListener);

        resultTable = (TableLayout) findViewById(R.id.table1);
        nameText = (TextView) findViewById(R.id.username);
        startTimeText = (TextView) findViewById(R.id.starttime);
        placeText = (TextView) findViewById(R.id.place);
        timeText = (TextView) findViewById(R.id.time);
        scoreText = (TextView) findViewById(R.id.score);
        TextView detailsView = (TextView) findViewById((R.id.details));
        detailsView.setOnClickListener(detailsClickListener);
        publishButton = (Button) findViewById(R.id.publish);
        publishButton.setOnClickListener(publishClickListener);
        spacerView = (TextView) findViewById(R.id.spacer);

        setTitle(this.courseName);
        reloadResults();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Group 1 holds import and group 2 holds the web link items, so onPrepareOptionsMenu can
        // show or hide each group as a whole.
        menu.add(1, MENU_IMPORTRESULT, 0, R.string.import_result);
        menu.add(2, MENU_HELP, 0, R.string.show_on_web);
        menu.add(2, MENU_SHARE_WEBLINK, 0, R.string.share_weblink);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        Intent intent;
        Intent helpIntent;
        switch (item.getItemId()) {
            case MENU_IMPORTRESULT:
                // Without premium, the import item opens the premium presentation instead of the
                // importer.
                if (!PremiumStatus.isPremium(this)) {
                    // Show message to encourage users to start premium membership
                    intent = new Intent(this, PremiumPresentationActivity.class);
                    Bundle router = new Bundle();
                    router.putInt("start_image", 3);
                    intent.putExtras(router);
                    startActivityForResult(intent, 64);
                } else {
                    // Not free version, all is allowed
                    intent = new Intent(this, ResultImportActivity.class);
                    Bundle router = new Bundle();
                    router.putString("courseid", courseId);
                    intent.putExtras(router);
                    // Request 52 links the importer's return to a reload in onActivityResult.
                    startActivityForResult(intent, 52);
                }
                break;

            case MENU_HELP:
                // Opens the course's page on the results website in a browser, with the course id
                // as the coursecode query value.
                helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse
                        (new StringBuilder("https://results.example/?coursecode=")
                                .append(courseId).toString()));
                startActivity(helpIntent);
                break;

            case MENU_SHARE_WEBLINK:
                // Shares the address of that same course page as plain text through the system
                // chooser.
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                String info = new StringBuilder("https://results.example/?coursecode=")
                        .append(courseId).toString();
                intent.putExtra(Intent.EXTRA_TEXT, info);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_weblink_msg)));
                break;

            default:
                // Unhandled ids fall back to the superclass for their result.
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        SharingStore store = new SharingStore(getApplicationContext());
        // Runs before each display of the menu, so the web items appear as soon as the course
        // becomes shared.
        if (!store.isCourseShared(courseId)) {
            menu.setGroupVisible(2, false);
        } else {
            menu.setGroupVisible(2, true);
        }
        // The import group is hidden only for the one course id compared here.
        if (courseId.equals("eh3dnhc4")) {
            menu.setGroupVisible(1, false);
        } else {
            menu.setGroupVisible(1, true);
        }
        return true;
    }

    @Override
    public void onResume() {
        // Rebuilds the rows from the current results on every resume, without creating a new
        // loader. On first start this repeats the build already done in onCreate.
        refreshTable();
        super.onResume();
    }
}
