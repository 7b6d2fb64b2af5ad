package se.branefen.gpsorientering;

import android.content.Context;

import app.mapimport.MapActionListener;
import util.TextUtil;

/**
 * Publishes one result of a course: the complete result file is uploaded as a public result (item
 * type 12) in the course's folder through CourseUploader, which reports to the listener.
 */
final class ResultsSharedView {

    private final Context context;
    private final MapActionListener listener;

    ResultsSharedView(Context context, MapActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The result id is read from the result file, as the upload names the server file after it.
     * The course and runner names are not part of the upload.
     */
    final void publish(String courseId, String courseName, String resultFile, String userName) {
        RaceRecord record = new RaceRecord();
        record.loadResult(context, resultFile);
        new CourseUploader().start(context, listener, false, 12, TextUtil.removeExtension(resultFile),
                record.getResultId(), courseId);
    }
}
