/*
 * Holds the results for one course. Cached results are loaded in the constructor, the course's
 * title, note and numbers are read from its stored file, and a one-shot Firebase read of the
 * course's result node is started. Each time a load completes, onResultsLoaded starts another
 * one-shot read.
 */
package se.branefen.gpsorientering;

import android.content.Context;

import java.util.Collections;
import java.util.Vector;

import app.mapimport.Checkpoint;
import app.mapimport.Overlay;
import com.google.firebase.database.FirebaseDatabase;

public final class CourseResults implements Overlay {
	ResultCache loader;
	String courseId;
	Vector results = new Vector();
	String courseTitle="", courseNote="";
	/**
	 * Defaults that stay when the course file cannot be loaded.
	 */
	int pointScale=1, maxTime=2, mode=0;
	Overlay callback;
	
	/**
	 * Sorts the stored Vector in place and returns that same object, so callers see and change the
	 * held order.
	 */
	public final Vector getSortedResults() {
		Collections.sort(results, new RecordOrderComparator());
		return results;
	}
	
	public CourseResults(Context context, Overlay listener, String id) {
		callback = listener;
		courseId = id;
		loader = new ResultCache(context, this);
		results = loader.getResultsByCourse(courseId);
		Course course = new Course(courseId);
	    if (course.loadFromFile(context)) {
			courseTitle = course.getRteName();
			courseNote = course.getMap();
			pointScale = course.getTotalDistance();
			maxTime = course.getControlCount();			
			mode = course.getRaceType();
	    }
	    subscribeResults();
	}
	
	/**
	 * True when a result with this result id is held. Linear scan in which every element must be a
	 * Checkpoint, or the cast throws.
	 */
	static boolean containsCourse(CourseResults results, String courseId) {
		boolean f = false;
		for (int i = 0; i < results.results.size(); i++) {
			Checkpoint pt = (Checkpoint)results.results.elementAt(i);
			if (pt.resultId.equals(courseId)) {f = true; break;}
		}
		return f;
	}
	
	private void subscribeResults() {
		FirebaseDatabase database = FirebaseDatabase.getInstance();
		// Reads protectedcourses/<courseId>/result once; the callback is built with kind 1 and
		// receives this object.
		database.getReference(new StringBuilder("protectedcourses/").append(courseId)
				.append("/result").toString()).addListenerForSingleValueEvent(new BillingAndDataCallback(this, 1));
	}

	@Override
	public final void onResultsLoaded() {
		subscribeResults();
	}

}
