package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import app.mapimport.Checkpoint;
import app.mapimport.MapRowComparator;
import app.mapimport.Overlay;
import util.TextUtil;

/**
 * Lists the cached course results with a name filter and sort order. Through Overlay, onResultsLoaded()
 * rebuilds the whole list.
 */
public final class ResultListFragment extends Fragment implements Overlay {

	/* GUI elements */
	EditText filterField = null;
	private TextView sortOrderView = null;
	private ListView resultListView = null;
	
	boolean hasResults = true;
	/**
	 * One HashMap per course, with keys date, course, info1, info2, info3, filename, code and
	 * courseid. Rebuilt on each reload.
	 */
	private ArrayList allResults = new ArrayList();
	/**
	 * The rows currently shown. The adapter is built from this list, so it must only change
	 * together with a new adapter.
	 */
	ArrayList<HashMap<String, String>> filteredResults = new ArrayList<HashMap<String, String>>();	
	/**
	 * Matched against the lower-cased course name. An empty string matches every row.
	 */
	String filterText = "";

    private Vector courses = null;
	
	int selectedIndex = 0;

	// Listener to handle clicks in result list
	AdapterView.OnItemClickListener itemClickListener = new ResultItemClickListener(this);

	// Text watcher that handles changes of text in the filter field
	TextWatcher filterWatcher = new SearchTextWatcher(this);
			
	// Listener to clicks on sort field
	View.OnClickListener sortClickListener = new ClickHandler(this, 7);

	/**
	 * Creates the view of the fragment and loads the results.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.result_list, container, false);
		
		filterField = (EditText) layout.findViewById(R.id.filter);
		filterField.addTextChangedListener(filterWatcher);

		sortOrderView = layout.findViewById(R.id.sortOrder);
		sortOrderView.setOnClickListener(sortClickListener);

		resultListView = layout.findViewById(R.id.resultlist);		
		resultListView.setOnItemClickListener(itemClickListener);

		setHasOptionsMenu(true);

		// Must run after the views are looked up, because reloading sets visibility and text on
		// filterField and sortOrderView.
		reloadResults();
		
		return layout;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
		// Check if results should be reloaded
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		// The flag is cleared before reloading, so one request causes only one reload.
		if (prefs.getBoolean("refresh_fragment_results", false)) {	
			// Reset the preference value
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("refresh_fragment_results", false);
			editor.commit();
			reloadResults();
		}
    }
		
	public int getResultCount() {
		return allResults.size();
	}
	
	@Override
	public void onResultsLoaded() {
		reloadResults();
	}
	
	final void sortResults() {
		
		// Sort on course name or date
		String mode = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("sort_results", "3");
		// Only "1" sorts by name. Any other value, including the default "3", sorts newest date
		// first.
		if (mode.equals("1")) { // Alphabetical sorting
			// Course name ascending, with equal names ordered newest date first.
			Collections.sort(allResults, new MapRowComparator("course", true, "date", false));
			sortOrderView.setText("\u2191" + "ABC");		
		} else { // Sort by date
			Collections.sort(allResults, new MapRowComparator("date", false, "course", true));
			
			// Show sort order
			sortOrderView.setText(new StringBuilder("\u2193").append(getString(R.string.date)).toString());
			
		}
	}
	
	final void applyFilter() {
		// Select the results to show (depending on filtering)
		filteredResults.clear();
		for (int i = 0; i < allResults.size(); i++) {
			// Every row must hold a non-null String under "course", or this cast and toLowerCase
			// fail.
			if (((String) ((HashMap) allResults.get(i)).get("course")).toLowerCase().contains(filterText)) {
				filteredResults.add((HashMap) allResults.get(i));
			}
		}
			
		// Create a new list adapter based on the data set generated above
		SimpleAdapter listAdapter = new SimpleAdapter(this.getActivity(),
				filteredResults, R.layout.result_list_row,
				new String[] {"date", "course", "info1", "info2", "info3"}, 
				new int[] {R.id.DATETIME, R.id.COURSE, R.id.INFO1, R.id.INFO2, R.id.INFO3});
		
		// Set the adapter for the new list
		resultListView.setAdapter(listAdapter);
		
		// Make sure the current selected index is highlighted
		selectedIndex = Math.min(Math.max(0, selectedIndex), filteredResults.size() - 1);
		// The index is clamped to the filtered rows, so with 3 rows a stored index of 8 becomes 2.
		resultListView.setSelection(selectedIndex);
				
	}
	
	public final void reloadResults() {
		
		// Fragment needs to be attached before this method executes
		if (!this.isAdded()) {
			return;
		}
		
		// Get the results from the cache
		ResultCache resultCache = new ResultCache(this.getActivity(), this);
		courses = resultCache.getResults();

		// Show message if no downloaded results was found
		hasResults = !(courses.size() == 0);
		
		// Cleared first so that repeated reloads do not duplicate rows.
		allResults.clear();
		
		SharingStore store = new SharingStore(this.getContext());
		for (Iterator it = courses.iterator(); it.hasNext();) {
			Checkpoint course = (Checkpoint) it.next();

			String mainInfo = course.courseName;
			String courseType = getString(R.string.course_type_standard);
			// Type 0 and any unlisted value keep the standard label.
			switch (course.raceType) {
				case 0 :
					break;
				case 1 :
					courseType = getString(R.string.course_type_any_order);
					break;
				case 2 :
					courseType = getString(R.string.course_type_rogaining);
					break;
				case 3 :
					courseType = getString(R.string.course_type_scatter);
					break;
			}
			
			// Used both as the store lookup key and as the stored "filename" value.
			String mapFileName = TextUtil.removeExtension(course.fileName);
			
			ListItem item = store.findFile(mapFileName);
			String status = "";
			String code = "";
			// Without a store entry, status and code stay empty. An entry shows "published", or
			// "downloaded" with its track mode when checked.
			if (item != null) {
				status = getString(R.string.published);
				code = item.name;
				if (item.checked) {
					status = getString(R.string.downloaded);
					status += " " + getString(item.enabled ? R.string.punches_only : R.string.complete_track);
				}
				status = new StringBuilder(" - ").append(status).toString();
			}
			
			String info1 = TextUtil.join(new StringBuilder(), course.username, status);
			String info2 = "";
			if (course.aborted) {
				info2 = new StringBuilder(courseType).append(". ").append(getString(R.string.race_aborted)).append(".").toString();
			} else if (course.raceType == 3 || course.raceType == 2) {
				// The course length is not shown for scatter maps or rogaining
				info2 = new StringBuilder(courseType).append(", ").append(Integer.toString(course.nbCheckpoints - 2)).append(" ").append(getString(R.string.control_points)).toString();								
			} else {
				// Two points are left out of the control-point count, so a pointCount of 12 shows
				// 10. The length is appended in metres.
				info2 = new StringBuilder(courseType).append(", ").append(Integer.toString(course.nbCheckpoints - 2)).append(" ").append(getString(R.string.control_points)).append(", ").append(course.courseLength).append(" m").toString();
			}
			
			String info3 = getString(R.string.map) + ": " + course.mapName;
			
			HashMap hm = new HashMap();
			hm.put("date", course.startTime);
			hm.put("course", course.courseName);
			hm.put("info1", info1);
			hm.put("info2", info2);
			hm.put("info3", info3);			
			// filename, code and courseid are not bound to any row view. They only travel with the
			// row data.
			hm.put("filename", mapFileName);
			hm.put("code", code);
			hm.put("courseid", course.courseId);
			allResults.add(hm);
		}
		
		// If few results, then hide filtering and sorting
		if (allResults.size() <= 5) {
			// Five or fewer rows hide filtering and sorting, while six or more show them.
			filterField.setVisibility(View.GONE);
			sortOrderView.setVisibility(View.GONE);
		} else {
			filterField.setVisibility(View.VISIBLE);
			sortOrderView.setVisibility(View.VISIBLE);
		}

		// Sorting runs before filtering so that the filtered rows keep the sort order.
		sortResults();

		// Resetting the filter lets every reloaded row through.
		filterText = "";
		
		applyFilter();
	}	
	
}
