package se.branefen.gpsorientering;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.PunchLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * The entry of one result in a course's results: who ran, when and in what time, and a row per
 * control. Opened by the details link of the course results with the extra resultfile.
 */
public class ResultEntryStandardTableActivity extends AppCompatActivity {

    // Rogaining entries add each control's points.
    boolean rogaining = false;

    /**
     * One row per leg, keyed as the course result rows: place is the leg number (F at the finish),
     * name the control reached, result the leg time, manual F for a forced and M for a manual
     * punch, paused P when the GPS was lost on the leg, starttime the clock time at the control and
     * score the control's points.
     */
    static ArrayList legRows(RaceRecord record) {
        ArrayList rows = new ArrayList();
        Vector controls = record.getControls();
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
        for (int i = 1; i < controls.size(); i++) {
            ControlMarker control = (ControlMarker) controls.elementAt(i);
            RouteRecord leg = record.getLeg(i - 1);
            PunchLog last = (PunchLog) leg.getItems().lastElement();
            HashMap row = new HashMap();
            row.put("place", control.code.equals("FinishPoint") ? "F" : Integer.toString(i));
            row.put("name", control.title);
            row.put("result", ResultForOneCourseTableActivity.formatTime(leg.totalDuration()));
            row.put("manual", (leg.valid || leg.marked) ? "F" : (leg.active ? "M" : ""));
            row.put("paused", leg.countMarked() > 0 ? "P" : "");
            row.put("support", "");
            row.put("starttime", clock.format(new Date(last.punches.lastElement().time)));
            row.put("score", Integer.toString(control.sequence));
            rows.add(row);
        }
        return rows;
    }

    static SimpleAdapter legAdapter(Activity activity, ArrayList rows, boolean rogaining) {
        if (rogaining) {
            return new SimpleAdapter(activity, rows, R.layout.course_rogain_result_row,
                    new String[]{"place", "name", "score", "result", "manual", "paused", "support", "starttime"},
                    new int[]{R.id.PLACE, R.id.NAME, R.id.SCORE, R.id.RESULT, R.id.MANUAL_PUNCH, R.id.PAUSED,
                            R.id.USED_SUPPORT, R.id.START_TIME});
        }
        return new SimpleAdapter(activity, rows, R.layout.course_result_row,
                new String[]{"place", "name", "result", "manual", "paused", "support", "starttime"},
                new int[]{R.id.PLACE, R.id.NAME, R.id.RESULT, R.id.MANUAL_PUNCH, R.id.PAUSED,
                        R.id.USED_SUPPORT, R.id.START_TIME});
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(rogaining ? R.layout.course_rogain_result_table : R.layout.course_result_table);
        RaceRecord record = new RaceRecord();
        record.loadResult(this, getIntent().getExtras().getString("resultfile"));
        if (record.hasParseFailed()) {
            Toast.makeText(getApplicationContext(), getString(R.string.parse_failed), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.username)).setText(record.getUsername());
        ((TextView) findViewById(R.id.starttime)).setText(
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(record.getRaceStart())));
        ((TextView) findViewById(R.id.time)).setText(
                getString(R.string.time) + ": " + ResultForOneCourseTableActivity.formatTime(record.getTotalTime()));
        // The summary's place, score and actions belong to the course results.
        findViewById(R.id.place).setVisibility(View.GONE);
        findViewById(R.id.score).setVisibility(View.GONE);
        findViewById(R.id.details).setVisibility(View.GONE);
        findViewById(R.id.publish).setVisibility(View.GONE);
        ((ListView) findViewById(R.id.courseresultlist)).setAdapter(
                legAdapter(this, legRows(record), rogaining));
    }
}
