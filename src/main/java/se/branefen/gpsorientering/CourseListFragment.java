/*
 * Lists the course GPX files stored in the app's files directory as a filterable, sortable list,
 * and offers ways to add a course from the floating button's context menu. loadCourses scans the
 * courses folder and parses each file into a row map of display strings. It then calls sortCourses
 * and filterCourses, which rebuild the list adapter from the shared courses list. The filterText
 * and raceTypeFilter fields decide which rows filterCourses copies into filteredCourses, while the
 * name lookups and getCourseCount read the full list. onResume reloads only when a
 * shared-preference flag asks for it, and clears the flag first.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.mapimport.GpxFileFilter;
import app.mapimport.MapRowComparator;
import app.mapimport.PathUtil;
import premium.PremiumStatus;
import qrscan.QrScanner;
import util.TextUtil;

public final class CourseListFragment extends androidx.fragment.app.Fragment {

	EditText filterInput = null;
	TextView filterTypeView = null;
	private TextView sortOrderView = null;
	private ListView courseListView = null;
	private MovableFloatingActionButton addCourseButton = null;
	/**
	 * False only while courses holds the single placeholder row added when no GPX files exist; the
	 * create and import menu items then skip the premium check, and the download screen is asked
	 * to show help.
	 */
	boolean hasCourses = true;
	/**
	 * Matched as a substring of each lower-cased course name; the empty string matches every row.
	 */
	String filterText = "";
	/**
	 * -1 turns race-type filtering off; any other value is compared as text with each row's
	 * raceType entry, which loadCourses stores as 0 to 3.
	 */
	int raceTypeFilter = -1;
	/**
	 * Clamped into the filtered list's range each time filterCourses runs, before the list scrolls
	 * to it.
	 */
	int selectedPosition = 0;
	/**
	 * Raw list of HashMap rows keyed by strings such as name, code, createTime and mapid; holds
	 * every loaded course, or just the placeholder row.
	 */
	private ArrayList courses = new ArrayList();
	/**
	 * Holds the same map objects as courses, not copies, and backs the adapter that filterCourses
	 * creates.
	 */
	ArrayList<HashMap<String, String>> filteredCourses = new ArrayList<HashMap<String, String>>();
	View.OnClickListener fabClickListener = new ActionClickListener(this,3);
	AdapterView.OnItemClickListener itemClickListener = new CourseItemClickListener(this);
    TextWatcher filterWatcher = new SearchTextWatcher2(this);
    View.OnClickListener filterTypeClickListener = new ButtonClickListener2(this,4);
    View.OnClickListener sortOrderClickListener = new ActionClickListener2(this,3);
	public static CourseListFragment instance;

	/**
	 * A sort_courses value of "1", which is also the default, sorts by name ascending; any other
	 * value sorts by createTime descending. Sorting is done in place and only updates the label,
	 * so filterCourses must run afterwards for the list to show the new order.
	 */
	final void sortCourses()
	{
		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("sort_courses", "1").equals("1")) {
			// Sort name
			Collections.sort(courses, new MapRowComparator("name", true));
			sortOrderView.setText("\u2191ABC");
		}
		else {
			// Sort date
			Collections.sort(courses, new MapRowComparator("createTime", false));
			sortOrderView.setText("\u2193"+getString(R.string.date));
		}
	}
	
	/**
	 * Rebuilds filteredCourses from scratch and installs a new adapter instead of updating the old
	 * one.
	 */
	final void filterCourses()
	{
		filteredCourses.clear();
		for (int i = 0; i < courses.size(); i++) {
			// Every row needs a name value, and the placeholder row has one, so with an empty
			// filter it is listed like any course.
			String name = ((HashMap<?, ?>) courses.get(i)).get("name").toString().toLowerCase();
			if (name.contains(filterText)) {
				if (raceTypeFilter == -1) 
					filteredCourses.add((HashMap) courses.get(i));
				else
				{
					// String.valueOf turns a missing raceType into the text "null". The
					// placeholder row has no raceType key, so it never matches a specific
					// race-type filter.
					String raceType = String.valueOf(((HashMap<?, ?>) courses.get(i)).get("raceType"));
					if (raceType.equals(Integer.toString(raceTypeFilter)))
						filteredCourses.add((HashMap) courses.get(i));
				}
			}
		}
        // Binds the five keys, in order, to the row's NAME, UPLOADED, INFO1, INFO2 and INFO3
        // views.
        RunListAdapter adapterRunListProfile = new RunListAdapter(this, getActivity(),
                filteredCourses, new String[] { "name", "upload", "info1", "info2",
                "info3" }, new int[] { R.id.NAME, R.id.UPLOADED, R.id.INFO1, R.id.INFO2,
                        R.id.INFO3 });

        courseListView.setAdapter(adapterRunListProfile);
        // A negative position becomes 0, then a position past the end is capped; for example, with
        // 3 filtered rows, selectedPosition 7 gives min(7, 2) = 2.
        selectedPosition = Math.max(0, selectedPosition);
        selectedPosition = Math.min(selectedPosition, filteredCourses.size()-1);
		courseListView.setSelection(selectedPosition);
	}
	
	/**
	 * Handles the item ids 10 to 13 that onCreateContextMenu adds. Focus is cleared from the
	 * filter box before any other screen or dialog opens.
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		filterInput.clearFocus();
		switch (item.getItemId()) {
			case 10: {
				SharingStore sharing = new SharingStore(o());
				// Creating a course goes ahead if the user is premium, if every course present is
				// a downloaded one, or if only the placeholder is listed. The !hasCourses test is
				// needed because the placeholder makes getCourseCount return 1. Otherwise the
				// premium screen opens with start image 0.
				if (PremiumStatus.isPremium(o()) || getCourseCount() == sharing.downloadedCourseCount() || !hasCourses) {
					Intent i = new Intent(getActivity(),CreateNewCourseActivity.class);
					getActivity().startActivityForResult(i, 8);
				}
				else {
					Intent i = new Intent(getActivity(),PremiumPresentationActivity.class);
					Bundle b = new Bundle();
					b.putInt("start_image", 0);
					i.putExtras(b);
					getActivity().startActivityForResult(i, 64);
				}
				return true;
			}
			case 11: {
				SharingStore sharing = new SharingStore(o());
				// Same gate as creating a course, but the premium screen opens with start image 3
				// for importing.
				if (PremiumStatus.isPremium(o()) || getCourseCount() == sharing.downloadedCourseCount() || !hasCourses) {
					Intent i = new Intent(getActivity(),CourseImportActivity.class);
					getActivity().startActivityForResult(i, 31);
				}
				else {
					Intent i = new Intent(getActivity(),PremiumPresentationActivity.class);
					Bundle b = new Bundle();
					b.putInt("start_image", 3);
					i.putExtras(b);
					getActivity().startActivityForResult(i, 64);
				}
				return true;
			}
			case 12: {
				o();
				int logged_in = PremiumStatus.getLoginState();
				// Login states 1 and 2 open the download screen with item type 8 and an empty
				// courseid. Any other state shows a dialog whose login button runs
				// loginDialogListener.
				if (logged_in == 2 || logged_in == 1) {
					Intent i = new Intent(getActivity(),FileDownloadActivity.class);
					Bundle b = new Bundle();
					b.putInt("itemtype", 8);
					b.putString("courseid", "");
					b.putBoolean("show_help", !hasCourses);
					i.putExtras(b);
					getActivity().startActivityForResult(i, 47);
					return true;
				}
				else {
					new AlertDialog.Builder(getContext())
					.setTitle(R.string.user_not_logged_in)
					.setMessage(R.string.user_need_to_be_logged_in)
					.setPositiveButton(R.string.login, loginDialogListener)
					.setNegativeButton(R.string.cancel, null)
					.show();
				}
				// False is returned when the login dialog was shown in place of the download
				// screen.
				return false;
			}
			case 13: {
				// The scanner gets its defaults first, then extras for the prompt, camera id 0, no
				// beep and no barcode image, before the scan starts; true is returned without
				// waiting for a result.
				QrScanner qrScanner = new QrScanner(getActivity());
				List formats = QrScanner.supportedFormats;
				qrScanner.setDefaults();
				String scanMessage = getString(R.string.qrcode_scan);
				if (scanMessage != null)
					qrScanner.addExtra("PROMPT_MESSAGE", scanMessage);
				qrScanner.addExtra("SCAN_CAMERA_ID", 0);
				qrScanner.addExtra("BEEP_ENABLED", false);
				qrScanner.addExtra("BARCODE_IMAGE_ENABLED", false);
				qrScanner.startScan();
				return true;
			}
			}
		return false;
	}

    private DialogInterface.OnClickListener loginDialogListener = new DialogActionListener(this,2);

	/**
	 * Every view and listener is set up before loadCourses runs, because loadCourses changes the
	 * visibility of the filter, type and sort views and sets the adapter on courseListView.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.run_list, container, false);
		filterInput = (EditText) layout.findViewById(R.id.filter);
		filterInput.addTextChangedListener(filterWatcher);
		filterTypeView = (TextView) layout.findViewById(R.id.filterType);
		filterTypeView.setOnClickListener(filterTypeClickListener);
		sortOrderView = (TextView) layout.findViewById(R.id.sortOrder);
		sortOrderView.setOnClickListener(sortOrderClickListener);
		courseListView = (ListView) layout.findViewById(R.id.runlist);
		courseListView.setOnItemClickListener(itemClickListener);
		setHasOptionsMenu(true);
		addCourseButton = (MovableFloatingActionButton) layout.findViewById(R.id.fab);
		addCourseButton.setOnClickListener(fabClickListener);
		// Makes the fragment build the floating button's context menu, so onCreateContextMenu
		// supplies the add-course items for it.
		addCourseButton.setOnCreateContextMenuListener(this);
		// loadCourses returns false only when the courses folder cannot be listed; the activity
		// then closes after showing a message.
		if (!loadCourses()) {
	        Toast.makeText(getActivity(), getString(R.string.error_restart_app), Toast.LENGTH_LONG).show();
	        getActivity().finish();
		}
		return layout;
	}

	/**
	 * The item ids 10 to 13 must match the cases in onContextItemSelected.
	 */
	@Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 10, 0, R.string.titleCreateNewCourse);
        menu.add(0, 11, 0, R.string.import_course);
        menu.add(0, 12, 0, R.string.add_course_8char);
        menu.add(0, 13, 0, R.string.qrcode_scan);
    }

	@Override
	public final void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The flag is cleared and committed synchronously before reloading, so later resumes
		// reload only if something sets it again.
		if (prefs.getBoolean("refresh_fragment_courses", false)) {
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("refresh_fragment_courses", false);
            e.commit();
            loadCourses();
		}
	}

	/**
	 * Linear search for the first row whose code equals the argument. Returns that row's name, or
	 * "" when none matches. The placeholder's code is empty, so an empty argument returns the
	 * placeholder's prompt text.
	 */
	public final String getCourseNameByCode(String code)
	{
		for (int i = 0; i < courses.size(); i++) {
			if (((HashMap) courses.get(i)).get("code").equals(code))
				return ((HashMap) courses.get(i)).get("name").toString();
		}
		return "";
	}
	/**
	 * Each row's mapid is lower-cased before the comparison, so an argument with capital letters
	 * never matches. Names come back in list order, or as an empty array.
	 */
	public final String[] getCourseNamesByMapId(String id)
	{
		Vector<String> names = new Vector<>();
		for (int i = 0; i < courses.size(); i++) {
			if (((HashMap) courses.get(i)).get("mapid").toString().toLowerCase().equals(id))
				names.add(((HashMap) courses.get(i)).get("name").toString());
		}
		return names.toArray(new String[names.size()]);
	}
	/**
	 * Counts the placeholder row too, so the result is 1 when no course files exist.
	 */
	public final int getCourseCount()
	{
		return courses.size();
	}
	/**
	 * Returns true without doing anything while the fragment is not attached, because getContext
	 * and getString need the host. Returns false when listing fails. Otherwise it rebuilds
	 * courses, sorts them, clears the text filter and refreshes the list.
	 */
	public final boolean loadCourses() {

		if (!isAdded())
			return true;

		HashMap hashmap = null;
		File file1 = getContext().getFilesDir();
		String s = PathUtil.joinPath(file1, "/gpsorienteering/courses");
        File file = new File(s);
        GpxFileFilter gpsorieteringfilefilter = new GpxFileFilter("gpx");
        // file.list returns null when the path cannot be listed as a directory; courses is then
        // left as it was.
        String[] as = file.list(gpsorieteringfilefilter);
        if (as == null)
        	return false;

    	courses.clear();
        // With no GPX files, a single placeholder row is added that prompts the user to press
        // plus, with empty strings for the keys other methods read.
        if (as.length == 0)
        {
        	hashmap = new HashMap();
        	hashmap.put("name", getString(R.string.press_plus_course));
        	hashmap.put("filename", "");
        	hashmap.put("createTime", "-");
        	hashmap.put("code", "");
        	hashmap.put("info2", "");
        	hashmap.put("info3", "");
        	hashmap.put("upload", "");
        	hashmap.put("mapid", "");
            courses.add(hashmap);
            hasCourses = false;
        } else
        {
        		hasCourses = true;
                SharingStore sharing = new SharingStore(getContext());

        		for (int i = 0; i < as.length; i++)
                {
                    String courseName = as[i];
            		// The display name comes from the file name, not from the GPX content.
            		String name = TextUtil.courseNameFromFile(courseName);
                    Element pointElement = null;
                    NodeList nodes = null;
                    String mapId = "";
                    String createTime = "";
                    String mapName = "";
                    int raceType = 0;
                    int controlCount = 0;
                    int length = 0;
                    int manual = 0;
                    String code = "";
                    try
                    {
                    	File gpsrecorderDirectory = new File(getContext().getFilesDir() + "/gpsorienteering/courses");
                    	File courseFile = new File(gpsrecorderDirectory, courseName);
                        DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
                        Document document = documentbuilder.parse(courseFile);
                        document.getDocumentElement().normalize();
                        // A missing metadata, time or map element throws and lands in the catch
                        // below. That zeroes the counts but keeps the name, plus any createTime,
                        // mapName, mapId or code already read.
                        Element metadata = (Element)document.getElementsByTagName("metadata").item(0);
                        nodes = ((Element)metadata.getElementsByTagName("time").item(0)).getChildNodes();
                        if (nodes.getLength() > 0)
                            createTime = nodes.item(0).getNodeValue().trim();
                        else
                        	createTime = "";
                        nodes = ((Element)document.getElementsByTagName("map").item(0)).getChildNodes();
                        if (nodes.getLength() > 0)
                            mapName = nodes.item(0).getNodeValue().trim();
                        else
                        	mapName = "";
                        // The mapid, courseid and racetype tags are optional; each is read only
                        // when the tag is present.
                        nodes = document.getElementsByTagName("mapid");
                        if (nodes.getLength() > 0) {
                        	nodes = ((Element)nodes.item(0)).getChildNodes();
                            if (nodes.getLength() > 0)
                                mapId = nodes.item(0).getNodeValue().trim();
                        }

                        nodes = document.getElementsByTagName("courseid");
                        if (nodes.getLength() > 0)
                            code = ((Element)nodes.item(0)).getChildNodes().item(0).getNodeValue().trim();

						nodes = document.getElementsByTagName("racetype");
						if (nodes.getLength() > 0) {
							nodes = nodes.item(0).getChildNodes();
							if (nodes.getLength() > 0)
								raceType = Integer.parseInt(nodes.item(0).getNodeValue().trim());
						}

                        Node rte = document.getElementsByTagName("rte").item(0);

                        // racetype is parsed before this loop, so the rogaining test inside it
                        // already sees the file's race type.
                        nodes = document.getElementsByTagName("rtept");
                        double previousLatitude = 0.0D;
                        double previousLongitude = 0.0D;
                        double distance = 0.0D;

                        // Sum the leg distances and, for rogaining, the manual punch values
                        for (int k = 0; k < nodes.getLength(); k++)
                        {
                            Node node2 = nodes.item(k);
                            if (node2.getNodeType() == Node.ELEMENT_NODE)
                            {
                                pointElement = (Element)node2;
                                String latitude = pointElement.getAttribute("lat");
                                String longitude = pointElement.getAttribute("lon");
                                double latitude_ = Double.parseDouble(latitude);
                                double longitude_ = Double.parseDouble(longitude);

                                // The first point has no predecessor, so legs are added only from
                                // the second point on.
                                if (k > 0)
                                {
                                    float results[] = new float[2];
                                    // Location.distanceBetween puts the distance in metres into
                                    // results[0]; for example, two points 0.001 degrees of
                                    // latitude apart add about 111 m.
                                    Location.distanceBetween(previousLatitude, previousLongitude, latitude_, longitude_, results);
                                    distance += results[0];
                                }
                                previousLatitude = latitude_;
                                previousLongitude = longitude_;

            					if (raceType == 2) {
                                    NodeList points = pointElement.getElementsByTagName("value");
                                    if (points.getLength() > 0) {
                                    	points = points.item(0).getChildNodes();
                                    	manual += Integer.parseInt(points.item(0).getNodeValue());
                                    }
            					}
                            }
                        }
                        // Truncated to whole metres. A zero length, as with a single point or
                        // none, resets the control count, race type and manual total; otherwise
                        // the start and finish are left out of the count, so 12 points give 10
                        // controls.
                        length = (int)distance;
                        if (length == 0)
                        {
                        	controlCount = 0;
                        	raceType = 0;
                        	manual = 0;
                        } else
                        {
                        	// Start and finish are not counted as controls
                        	controlCount = Math.max(0, nodes.getLength()-2);
                        }

                    }
                    catch(Exception exception)
                    {
                    	exception.getMessage();
                    	// Any parse or number-format failure in this file zeroes length, counts,
                    	// race type and manual total, so the course is still listed, with standard
                    	// type and 0 m.
                    	controlCount = 0;
                        length = 0;
                        raceType = 0;
                        manual = 0;
                    }

                    code.equals("--------");

					// Race types outside 1 to 3, including the reset value 0, are shown as
					// standard.
					String raceType_ = getString(R.string.course_type_standard);
					switch (raceType) {
					case 1:
						raceType_ = getString(R.string.course_type_any_order);
						break;
					case 2:
						raceType_ = getString(R.string.course_type_rogaining);
						break;
					case 3:
						raceType_ = getString(R.string.course_type_scatter);
						break;
					}

					// For example, 10 controls and 2534.7 m give "10 " plus the control-points
					// text plus ", 2534 m". The manual part is appended only when the total is
					// positive.
					String descr1 = Integer.toString(controlCount)+" "+getString(R.string.control_points)+", "+length+" m";
					if (manual > 0)
						descr1 += ", "+Integer.toString(manual)+getString(R.string.course_penalty_manual_punch_unit);
                    String map_ = getString(R.string.map)+": ";
                    if (mapName.equals(""))
                        map_ += getString(R.string.no_map);
                    else
                        map_ += mapName;

                    String upload;
                    // Only shared courses get the published text with their code; files without a
                    // courseid pass an empty code here.
                    if (sharing.isShared(code)) {
						upload = getString(R.string.published) + ". " + getString(R.string.code);
						upload += ": "+code;
                    } else
                    	upload = "";
                    // Each row carries every key that the adapter, filterCourses and the lookups
                    // read. raceType is stored as a string so filterCourses can compare it with
                    // Integer.toString.
                    hashmap = new HashMap();
                    hashmap.put("name", name);
                    hashmap.put("code", code);
                    hashmap.put("createTime", createTime);
                    hashmap.put("info1", raceType_);
                    hashmap.put("info2", descr1);
                    hashmap.put("info3", map_);
                	hashmap.put("upload", upload);
                	hashmap.put("raceType", Integer.toString(raceType));
                	hashmap.put("mapid", mapId);
                    courses.add(hashmap);
                }
        }
        // The filter, type and sort controls are hidden at five rows or fewer, counting the
        // placeholder.
        if (courses.size() <= 5) {
        	filterInput.setVisibility(View.GONE);
        	filterTypeView.setVisibility(View.GONE);
        	sortOrderView.setVisibility(View.GONE);
        }
        else {
        	filterInput.setVisibility(View.VISIBLE);
        	filterTypeView.setVisibility(View.VISIBLE);
        	sortOrderView.setVisibility(View.VISIBLE);
        }
		sortCourses();
		// Only the text filter is reset; raceTypeFilter keeps its value across reloads.
		filterText = "";
		filterCourses();
        return true;
    }
}
