/*
 * Lets the user pick a GPX, KML or KMZ file, copies it into the gpsorienteering folder under the
 * app's files directory, and parses it into Course objects made of ControlMarker points. The flow
 * runs from the start dialog in onCreate to selectFileListener and the system file picker, then to
 * onActivityResult, which copies the file and calls loadCourseFile. The parsers fill the shared
 * courses vector and the courseNames array, which is bound to the course spinner. Choosing a
 * course resolves selectedCourse by name, then populateMaps lists only complete maps that contain
 * every control. onDestroy deletes the copied file.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.mapimport.KmlImporter;
import app.mapimport.MapFileName;
import app.mapimport.PathUtil;
import util.TextUtil;

import static app.mapimport.PathUtil.closeQuietly;

public class CourseImportActivity extends AppCompatActivity {
	
	MapCalibration mapDatabase = null;
	
	/**
	 * Read from the "username" preference in onCreate.
	 */
	String userName = "";
	String placeholder = "";
	
	Spinner courseSpinner = null;
	EditText courseNameField = null; 
	TextView courseInfoView = null; 
	CheckBox importCodesBox = null; 
	CheckBox skipTBox = null; 
	Spinner mapSpinner = null;

	/**
	 * Index 0 always holds the 'no map' label, and the rest are the sorted names of complete maps
	 * that cover the selected course. populateMaps rebuilds this array each time it runs.
	 */
	private String mapNames[];
	/**
	 * These are the labels for the course spinner. The single entry "-" means nothing was parsed.
	 * Selections are matched back to courses by name, so when two names are the same, the first
	 * course wins.
	 */
	private String courseNames[];
	Vector courses = new Vector();  // All courses read from file.
	/**
	 * Set by courseSelectedListener to the first course whose name equals the spinner text. It is
	 * null when no course matches, for example the "-" placeholder.
	 */
	Course selectedCourse = null;
	
	/**
	 * This is the sanitized name of the copy in files/gpsorienteering, with a lower-case
	 * extension, and an empty value means no file. loadCourseFile picks a parser from its suffix,
	 * and onDestroy deletes the file it names.
	 */
	String fileName = "";
	/**
	 * Both options are read while parsing, so their check boxes reparse the whole file when
	 * toggled.
	 */
	boolean skipTPoints = true;
	boolean importCodes = true;

	/**
	 * Set only in the KMZ path, from KmlImporter.hasGroundOverlayFor, and cleared at the start of
	 * loadCourseFile and by OK in the name dialog. This means populateMaps offers the map-name
	 * prompt at most once per load.
	 */
	private boolean showNameDialog = false;
	
	
	/**
	 * Opens the system picker for any MIME type. The request code 59 must match the case handled
	 * in onActivityResult.
	 */
	private DialogInterface.OnClickListener selectFileListener =
		new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    		// User has clicked OK.
    		Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
    		chooseFileIntent.setType("*/*");
	    	startActivityForResult(chooseFileIntent, 59);
    	}
    };
	
    /**
     * Shared by the Cancel button of the start dialog and the file-access error dialog, so either
     * one closes the activity.
     */
    private DialogInterface.OnClickListener finishListener =
		new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    		finish();
    	}
    };

    /**
     * A blank name field is filled from the spinner, and the course keeps its parsed name.
     * Otherwise the typed text renames the selected course. The "-" placeholder is ignored.
     */
    View.OnClickListener applyListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		if (selectedCourse != null) {
            	if (courseNameField.getText().toString().equals("")) {
                    courseNameField.setText(courseSpinner.getSelectedItem().toString());
                }
    			else {
               		selectedCourse.setRteName(courseNameField.getText().toString());
            	}
	    	    if (!selectedCourse.getRteName().equals("-")) {
	    	    	// The parsers only build courses from at least two raw points, but skipping T
	    	    	// points or CrossingPoint entries can leave fewer. This check catches those
	    	    	// courses before saving.
	    	    	if (selectedCourse.getControlCount() < 2) {
		    	    	new AlertDialog.Builder(CourseImportActivity.this)
		        		.setTitle(se.branefen.gpsorientering.R.string.invalid_course)
		        		.setMessage(se.branefen.gpsorientering.R.string.no_controls_in_course)
		            	.setPositiveButton(se.branefen.gpsorientering.R.string.ok, null)
		            	.show();
	    	    	}
	    	    	else {
	    	    		// Saving the course, with its name and map checks, is the import button's work.
	    	    		new ButtonClickListener(CourseImportActivity.this, 3).onClick(v);
	    	    	}
	    	    }
    		}
    	}
    };
    
    View.OnClickListener cancelButtonListener = new View.OnClickListener() {
    	public void onClick(View v) {
            finish();
    	}
    };

    /**
     * Resolves the chosen name to a course by linear search. It then shows the number of ordinary
     * controls and refreshes the map list for that course.
     */
    AdapterView.OnItemSelectedListener courseSelectedListener =
		new AdapterView.OnItemSelectedListener() {	    	
    	public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
    		String selectedCourseName = parent.getSelectedItem().toString();
    		int courseCount = courses.size();
    		// Reset first, so a name with no course, such as "-", leaves selectedCourse null
    		// instead of keeping the previous course.
    		selectedCourse = null;
       		for (int i = 0; i < courseCount; i++) {
    			Course course = (Course) courses.elementAt(i);
    			if (course.getRteName().equals(selectedCourseName)) {
    				selectedCourse = course;
    				break;
    			}
    		}
       		if (selectedCourse != null) {
       			// Print information about the route.
	           	int controlCount = 0;
           		for (int i = 0; i < selectedCourse.getControlCount(); i++) {
        	       	ControlMarker kon = ((ControlMarker) selectedCourse.getControls().elementAt(i));
        	       	// Only markers that labelControls coded "Control" are counted, so start and
        	       	// finish are excluded. For example, 5 markers give "3".
        	       	if (kon.code != null && kon.code.equals("Control")) {
        	       		controlCount++;
        	       	}
           		}
           		String courseInfoText = Integer.toString(controlCount) +
                    " " + getString(se.branefen.gpsorientering.R.string.number_of_controls);
           		if (selectedCourse.getRteName().equals("-")) {
           			courseInfoText = "";
           		}
               	courseInfoView.setText(courseInfoText);
       		}

       		// Only list maps that cover the selected course.
       		populateMaps(CourseImportActivity.this);
    	}
    	
    	// Only the info text is cleared here, and selectedCourse keeps its last value.
    	public void onNothingSelected(AdapterView parent) {
    		courseInfoView.setText("");
    	}
    };

    AdapterView.OnItemSelectedListener mapSelectedListener = new AdapterView.OnItemSelectedListener() {	    	
    	public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
    	}

    	public void onNothingSelected(AdapterView<?> parent) {
    	}
    };
    
    /**
     * Reparses the saved copy with the new setting. Parsing clears the name field and rebuilds the
     * course spinner.
     */
    View.OnClickListener skipTListener = new View.OnClickListener() {
    	public void onClick(View v) {
            skipTPoints = skipTBox.isChecked();
            loadCourseFile();
    	}
    };
    
    /**
     * Same as skipTListener, but for the option that copies point names into marker labels.
     */
    View.OnClickListener importCodesListener = new View.OnClickListener() {
    	public void onClick(View v) {
            importCodes = importCodesBox.isChecked();
            loadCourseFile();
    	}
    };
    
    /**
     * Static, and works entirely through the passed activity's fields. Each entry in
     * files/gpsorienteering/mapids that passes the MapFileName filter is loaded as a
     * MapCalibration. An entry is kept only if it loads, is complete, and, when a course is
     * selected, contains every control position. Kept entries are rewritten in place as display
     * names, and rejected ones become empty strings. The survivors then fill mapSpinner after a
     * 'no map' entry.
     */
    static void populateMaps(CourseImportActivity activity) {
        // Get complete map folders in the mapids directory, returned as an unsorted array.

        MapFileName filter = new MapFileName("");
        File filesDir = activity.getFilesDir();
        String mapids[] = (new File(PathUtil.joinPath(filesDir, "/gpsorienteering/mapids"))).list(filter);
            
        // Replace with the map name for a complete map, otherwise empty string.
        int validMapCount = 0;
        // The array is rewritten in place, so after this loop each slot is either a display name
        // or "".
        for (int i = 0; i < mapids.length; i++) {
            mapids[i] = TextUtil.removeExtension(mapids[i]);

            // Only include maps that cover all the controls.
            MapCalibration testMap = new MapCalibration(activity);
            if (testMap.loadMap(mapids[i]) && testMap.isComplete()) {
                boolean includeMap = true;
                if (activity.selectedCourse != null) {
                    Iterator controlIter = activity.selectedCourse.getControls().iterator();
                    while (controlIter.hasNext()) {
                        ControlMarker controlMarker = (ControlMarker) controlIter.next();
                        // A single control off the map excludes it. With no selected course, every
                        // complete map is included.
                        if (!testMap.isOnMap(controlMarker.posX, controlMarker.posY)) {
                            includeMap = false;
                            break;
                        }
                    }
                }
                if (includeMap) {
                    // For example, a map named "Forest" stored under id "abc" is listed as "Forest
                    // (abc)".
                    mapids[i] = testMap.getMapName() + " (" + mapids[i] + ")";
                    validMapCount++;
                }
                else {
                    mapids[i] = "";
                }
            }
            else {
                mapids[i] = "";
            }
        }
        
        // If no map has been found, ask for a name of a map to import.
        if (validMapCount == 0 && activity.showNameDialog) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(activity.getString(se.branefen.gpsorientering.R.string.import_map));
            alert.setMessage(activity.getString(se.branefen.gpsorientering.R.string.name) + ":");
            EditText input = new EditText(activity);
            alert.setView(input);
            
            String fileName = TextUtil.removeExtension(activity.fileName);
        	
            input.setText(fileName);
            alert.setPositiveButton(activity.getString(se.branefen.gpsorientering.R.string.ok),
            		new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
            		// Cleared before handing off, so a later refresh of the map list does not
            		// prompt again.
            		activity.showNameDialog = false;
            		new DialogClickListener3(activity, input, 0).onClick(dialog, whichButton);
                }
            });
            alert.setNegativeButton(activity.getString(se.branefen.gpsorientering.R.string.cancel), null);
            alert.show(); 
        }

        // Sort descending, so that the names of complete maps come before the empty strings.
        Arrays.sort(mapids, Collections.reverseOrder());
        
        // Reduce the array to only include the 'No map' entry first and the map names.
        activity.mapNames = new String[validMapCount + 1];
        // Copies only the first validMapCount entries, which after the sort are exactly the kept
        // names, into slots 1 and up.
        for (int i = 0; i < validMapCount; i++) {
            activity.mapNames[i + 1] = mapids[i];
        }
        activity.mapNames[0] = activity.getString(se.branefen.gpsorientering.R.string.no_map);

        // Sorts slots 1 through validMapCount ascending and leaves the 'no map' label at 0.
        // Continuing the example, the result is [no map, "A (1)", "B (2)"].
        Arrays.sort(activity.mapNames, 1, validMapCount + 1);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, activity.mapNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.mapSpinner.setAdapter(adapter);

        // Preselects the first real map when one exists. Otherwise the spinner stays on 'no map'.
        if (validMapCount > 0) {
            activity.mapSpinner.setSelection(1);
        }
    }

	/**
	 * Parses a KML file from files/gpsorienteering into courses. When any Folder elements exist,
	 * parseKmlFolders builds the courses and the spinner names are taken from them. Otherwise each
	 * Placemark holding a coordinate list becomes one course. The method returns true only when
	 * the Placemark branch found placemarks. Any exception shows the invalid-file dialog and keeps
	 * whatever courses were added before it.
	 */
	private boolean parseKmlCourses(String fileName) {
        boolean returnFlag = false;
        // Cleared so that reparsing after a check-box change does not append duplicates.
        courses.clear();

        courseNameField.setText("");
        courseInfoView.setText("-");
        courseNames = new String[]{"-"};

        // Readfile to document.
        try {
        	File filesDir = getFilesDir();
        	String path = filesDir + "/gpsorienteering";
        	File dir = new File(path);
        	File kmlFile = new File(dir, fileName);

        	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        	Document doc = docBuilder.parse(kmlFile);

        	doc.getDocumentElement().normalize();

        	// getElementsByTagName returns every descendant Folder, nested ones included. That is
        	// why parseKmlFolders skips names that already have a course.
        	NodeList folderNodes = doc.getElementsByTagName("Folder");

        	// Parse folderNodes, adding courses to the Vector courses.
        	if (folderNodes.getLength() != 0) {
        		String defaultCourseName = getString(se.branefen.gpsorientering.R.string.course);
        		parseKmlFolders(folderNodes, defaultCourseName);
            	// Names come from the courses actually built, so folders that produced no course
            	// are not listed.
            	courseNames = new String[courses.size()];
            	for (int i = 0; i < courses.size(); i++) {
                	courseNames[i] = ((Course) courses.elementAt(i)).getRteName();
            	}
        	}
        	else {  // No folders. Try to interpret as one Placemark per course.
        		NodeList placemarkNodes = doc.getElementsByTagName("Placemark");
        		if (placemarkNodes.getLength() != 0) {
	        		// One name per placemark, including those with fewer than two coordinates that
	        		// build no course. Selecting such a name leaves selectedCourse null.
	        		courseNames = new String[placemarkNodes.getLength()];
	        		for (int i = 0; i < placemarkNodes.getLength(); i++) {
	        			Node placemarkNode = placemarkNodes.item(i);
	
	        			if (placemarkNode.getNodeType() == Node.ELEMENT_NODE) {
	        				Element placemarkElement = (Element) placemarkNode;

        					NodeList coursenameNodeList = placemarkElement.getElementsByTagName("name");
	        				// The fallback is the course string plus a 1-based index, so the third
	        				// placemark gets the suffix 3.
	        				String courseName = getString(se.branefen.gpsorientering.R.string.course) + Integer.toString(i + 1);
	        				if (coursenameNodeList.getLength() > 0) {
	        					Element coursenameElement = (Element) coursenameNodeList.item(0);
	        					NodeList children = coursenameElement.getChildNodes();
	        					courseName = children.item(0).getNodeValue();
	        				}

	        				courseName = courseName.trim();
	        				courseNames[i] = courseName;

        					// Add the controls on the course.	 
	        				NodeList coordinatesNodeList = placemarkElement.getElementsByTagName("coordinates");  
	        				String coordinates = "";
	        				if (coordinatesNodeList.getLength() > 0) {
	        					Element coordinatesElement = (Element) coordinatesNodeList.item(0);
	        					NodeList children = coordinatesElement.getChildNodes();
	        					coordinates = children.item(0).getNodeValue().trim();
	        				}
	
        					// KML coordinates are "lon,lat[,alt]" tuples separated by spaces. For
        					// example, "18.1,59.3,0 18.2,59.4,0" gives two points, with latitude
        					// from index 1 and longitude from index 0.
        					String[] localCoordinates = coordinates.split(" ");
        					int controlCount = localCoordinates.length;
        					if (controlCount >= 2) {                    	    	 
        						Course course = new Course("");
        						course.setRteName(courseName);
        							
        						for (int j = 0; j < controlCount; j++) {
        							String[] tmp = localCoordinates[j].split(",");
        							// Pieces with fewer than two parts are skipped, such as the
        							// empty pieces made by double spaces.
        							if (tmp.length >= 2) {
        								String latS = tmp[1];
        								String lonS = tmp[0];
        								double lat = Double.parseDouble(latS);
        								double lon = Double.parseDouble(lonS);
        								ControlMarker controlMarker = new ControlMarker("", "", lat, lon);
        								course.getControls().add(controlMarker);
        	                    	}
        	        			}
        	
        	                    // Set control labels.
        						labelControls(course);
           		                courses.add(course);
	        				}
	        			}
	        		}
	           		returnFlag = true;
        		}
        	}
        }
        catch(Exception e) {	
            showInvalidKml();
        }

    	return returnFlag;
	}

	/** Empties the course fields and tells the user that the KML or KMZ file could not be read. */
	private void showInvalidKml() {
            courseNameField.setText("");
            courseInfoView.setText("-");
            courseNames = new String[]{"-"};

            new AlertDialog.Builder(CourseImportActivity.this)
        		.setTitle(getString(se.branefen.gpsorientering.R.string.import_error))
        		.setMessage(getString(se.branefen.gpsorientering.R.string.import_kml_invalid))
            	.setPositiveButton(getString(se.branefen.gpsorientering.R.string.ok), null)
            	.show();
	}
	
	/**
	 * Walks folders recursively and carries the current course name down. A folder's name is its
	 * first name descendant unless that text is "Coordinates", in which case the inherited name
	 * stays. Folders with subfolders recurse. Leaf folders become one course each, built from
	 * their Placemarks, unless a course with that name already exists. Because the caller passes
	 * every descendant folder, leaf folders can be visited more than once, and the name check
	 * keeps a single course.
	 */
	private void parseKmlFolders(NodeList folderNodes, String lastCourseName) {
		
        String courseName = lastCourseName;  // Keep the previous course name until a new one is found.
		for (int i = 0; i < folderNodes.getLength(); i++) {
			Node folderNode = folderNodes.item(i);
			if (folderNode.getNodeType() == Node.ELEMENT_NODE) {
				Element folderElement = (Element) folderNode;
				// This search is deep, so the first name found may belong to a nested folder or
				// placemark rather than to this folder.
				NodeList coursenameNodeList = folderElement.getElementsByTagName("name");
				if (coursenameNodeList.getLength() > 0) {
					Element coursenameElement = (Element) coursenameNodeList.item(0);
					NodeList children = coursenameElement.getChildNodes();
					if (!children.item(0).getNodeValue().trim().equals("Coordinates")) {
						courseName = children.item(0).getNodeValue().trim();
					}
				}

				NodeList subfolderNodes = folderElement.getElementsByTagName("Folder");
				if (subfolderNodes.getLength() > 0) {
					parseKmlFolders(subfolderNodes, courseName);
				}
				else {
					boolean courseExists = false;
					for (Object course: courses) {
						if (((Course) course).getRteName().equals(courseName)) {
							// A course with the same name has already been created.
							courseExists = true;
							break;
						}
					}
					
					if (!courseExists) {						
						Course course = new Course("");
						course.setRteName(courseName);

						NodeList pointNodeList = folderElement.getElementsByTagName("Placemark");
						
						// Add the controls on the course.	            			
						for (int j = 0; j < pointNodeList.getLength(); j++) {
							Node pointNode = pointNodeList.item(j);
							if (pointNode.getNodeType() == Node.ELEMENT_NODE) {
								Element pointElement = (Element) pointNode;

								// The control's name is the id attribute, or the name text when id
								// is empty. A placemark without a name element is skipped
								// entirely, because the coordinate parsing sits inside this
								// branch.
								String controlName = pointElement.getAttribute("id");
								
								NodeList nameNodeList = pointElement.getElementsByTagName("name");								
								if (nameNodeList.getLength() > 0) {
	
									String namePointName;
									Element nameElement = (Element) nameNodeList.item(0);
									NodeList children = nameElement.getChildNodes();
									namePointName = children.item(0).getNodeValue().trim();

									// Use the name value if id is empty.
									if (controlName.equals("")) {
										controlName = namePointName;
									}
									
									// Skip if name or id starts with "T".
									if (!skipTPoints || !controlName.startsWith("T")) {
										NodeList coordinatesNodeList = pointElement.getElementsByTagName("coordinates");  
										if (coordinatesNodeList.getLength() > 0) {
	
											Element coordinatesElement = (Element) coordinatesNodeList.item(0);
				                            children = coordinatesElement.getChildNodes();
				                            String coordinates = children.item(0).getNodeValue();
											// A point holds one "lon,lat[,alt]" tuple, so index 1
											// is the latitude and index 0 the longitude.
											String[] localCoordinates = coordinates.split(",");												
											if (localCoordinates.length >= 2) {
												String latS = localCoordinates[1];
												String lonS = localCoordinates[0];
												double lat = Double.parseDouble(latS);
		            	    					double lon = Double.parseDouble(lonS);
		            	    					ControlMarker controlMarker = new ControlMarker("", "", lat, lon);
				            	    			// Without importCodes, the marker keeps the empty
				            	    			// label it was constructed with.
				            	    			if (importCodes) {
				            	    				controlMarker.label = controlName;
				            	    			}
				           		        		course.getControls().add(controlMarker);
											}
	                    				}
				        			}
								}
							}
				        }

						// Set control labels.
						labelControls(course);

						// Add course.
                        courses.add(course);
					}
				}
			}
		}
	}
	
    /**
     * Chooses a parser from the end of fileName and rebuilds courses and courseNames, then binds
     * the names to the course spinner. For GPX, rte elements are used when present, and otherwise
     * each trk with exactly one trkseg becomes a course. KML is parsed directly. For KMZ,
     * root-level KML entries are extracted to a temporary file and parsed.
     */
    final void loadCourseFile() {
    	
		// Cleared first, so that only a KMZ load in this call can enable the map-name prompt.
		showNameDialog = false;
		if (fileName.equals("")) {
			courseNames = new String[]{"-"};
		}
		else {
			String tempName = fileName;
			if (tempName.endsWith("gpx")) {
           		courses.clear();
           		
	            courseNameField.setText("");
	            courseInfoView.setText("-");
	            courseNames = new String[]{"-"};
	            
           		// Readfile to document.
           		try {
           			File filesDir = getFilesDir();
           			String path = filesDir + "/gpsorienteering";
           			File dir = new File(path);
           			File gpxFile = new File(dir, tempName);

           			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
           			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
           			Document doc = docBuilder.parse (gpxFile);   // Build a DOM for the xml file.
           			doc.getDocumentElement().normalize();

           			NodeList routeNodeList = doc.getElementsByTagName("rte");
           			if (routeNodeList.getLength() != 0) {
           	        	// One name per rte, but the list is rebuilt from the actual courses after
           	        	// parsing, so routes with fewer than two points drop out.
           	        	courseNames = new String[routeNodeList.getLength()];
           	        	String defaultCourseName = getString(se.branefen.gpsorientering.R.string.course);
           	        	
		           		// GPX with planned courses defined as routes.
               			for (int i = 0; i < routeNodeList.getLength(); i++) {
               				Node routeNode = routeNodeList.item(i);
               				if (routeNode.getNodeType() == Node.ELEMENT_NODE) {
               					Element routeElement = (Element) routeNode;
        	
               					NodeList coursenameNodeList = routeElement.getElementsByTagName("name");       					
               					// Fallback name: the course string plus the 1-based route index.
               					String courseName = defaultCourseName + Integer.toString(i + 1);
            					if (coursenameNodeList.getLength() > 0) {
                					Element coursenameElement = (Element) coursenameNodeList.item(0);
                					NodeList children = coursenameElement.getChildNodes();
                					courseName = children.item(0).getNodeValue();
            					}

           	        			courseName = courseName.trim();
           	        			courseNames[i] = courseName;

	    	                    NodeList routePointNodeList = routeElement.getElementsByTagName("rtept");       					
	    	                    int routePointNodeCount = routePointNodeList.getLength();
	    	                    if (routePointNodeCount >= 2) {
        	                    	
	       	                    	Course course = new Course("");
	       	                    	course.setRteName(courseName);
	       	    			
		       	                    // Parse all routepoints for the route.
		       	                    for (int j = 0; j < routePointNodeCount; j++) {
		       	                    	Node routePointNode = routePointNodeList.item(j);
		       	
		       	                    	if (routePointNode.getNodeType() == Node.ELEMENT_NODE) {
		       	                    		Element routePointElement = (Element) routePointNode;
		
		       	                    		String latS = routePointElement.getAttribute("lat");
		       	                    		String lonS = routePointElement.getAttribute("lon");
		       	                    		// A missing lat or lon attribute gives "", which
		       	                    		// parseDouble rejects. The resulting exception lands
		       	                    		// in the catch below and resets the whole course list.
		       	                    		double lat = Double.parseDouble(latS);
		       	                    		double lon = Double.parseDouble(lonS);
		
		       	                    		String routePointName = "";
		       	                    		NodeList nameNodeList = routePointElement.getElementsByTagName("name");
		       	                    		if (nameNodeList.getLength() > 0) {
		       	                    			Element nameElement = (Element) nameNodeList.item(0);
		       	                    			NodeList children = nameElement.getChildNodes();
		       	                    			if (children.getLength() > 0) {
		       	                    				routePointName = children.item(0).getNodeValue();
		       	                    			}
		       	                    		}
		       	
		       	                    		String routePointType = "";
		       	                    		NodeList typeNodeList = routePointElement.getElementsByTagName("type");
		       	                    		if (typeNodeList.getLength() > 0) {
		       	                    			Element typeElement = (Element) typeNodeList.item(0);
		       	                    			NodeList children = typeElement.getChildNodes();
		       	                    			if (children.getLength() > 0) {
		       	                    				routePointType = children.item(0).getNodeValue();
		       	                    			}
		       	                    		}

		       	                    		// Skip if name starts with "T" and when skipping is selected.
		       	                    		// Skip if type is "CrossingPoint".
		       	                    		if ((!skipTPoints || !routePointName.trim().startsWith("T"))
		       	                    			&& !routePointType.trim().equals("CrossingPoint")){
		       	                    			ControlMarker marker = new ControlMarker("", "", lat, lon);
		       	                    			if (importCodes) {
		       	                    				marker.label = routePointName.trim();
		       	                    			}
		       	                    			course.getControls().add(marker);
		       	                    		}
		       	                    	}
		       	                    }
	
		       	                    // Set control labels.
		       	                    labelControls(course);
	
		       	                    // Add course.
		           		            courses.add(course);
	    	                    }
	        	            }
               			}
           			}
           			else {
           	        	// GPX with trk defined for a course.
               			NodeList trackNodeList = doc.getElementsByTagName("trk");
               			for (int j = 0; j < trackNodeList.getLength(); j++) {
               				Node trackNode = trackNodeList.item(j);
               				if (trackNode.getNodeType() == Node.ELEMENT_NODE) {
               					Element trackNodeElement = (Element) trackNode;
        	
               					NodeList coursenameNodeList = trackNodeElement.getElementsByTagName("name");
	               				String courseName = getString(se.branefen.gpsorientering.R.string.course) + Integer.toString(j + 1);
            					if (coursenameNodeList.getLength() > 0) {
                					Element coursenameElement = (Element) coursenameNodeList.item(0);
                					NodeList children = coursenameElement.getChildNodes();
                					courseName = children.item(0).getNodeValue().trim();
            					}

               					NodeList segmentNodeList = trackNodeElement.getElementsByTagName("trkseg");
               					// Tracks with no segment or with several segments produce no
               					// course.
               					if (segmentNodeList.getLength() == 1) {  // Only supports one segment.
               						Node segmentNode = segmentNodeList.item(0);
               						if (segmentNode.getNodeType() == Node.ELEMENT_NODE) {
               							Element segmentNodeElement = (Element) segmentNode;

               							NodeList pointNodeList = segmentNodeElement.getElementsByTagName("trkpt");       					
               							int pointNodeCount = pointNodeList.getLength();

               							// Needs two raw points, before any T filtering, as with
               							// routes.
               							if (pointNodeCount >= 2) {                    	    	 
               								Course course = new Course("");
               								course.setRteName(courseName);
               								
               								// Parse all trackPointNodes for the route.
               	   		                    for (int k = 0; k < pointNodeCount; k++) {
               	   		                    	Node pointNode = pointNodeList.item(k);
               	   		
               	   		                    	if (pointNode.getNodeType() == Node.ELEMENT_NODE) {
               	   		                    		Element pointNodeElement = (Element) pointNode;
               	   		
               	   		                    		String latS = pointNodeElement.getAttribute("lat");
               	   		                    		String lonS = pointNodeElement.getAttribute("lon");
               	   		                    		double lat = Double.parseDouble(latS);
               	   		                    		double lon = Double.parseDouble(lonS);

                            	    					String controlName = "";
                            	    					NodeList nameNodeList = pointNodeElement.getElementsByTagName("name");
                            	    					if (nameNodeList.getLength() > 0) {
                            	    						Element nameElement = (Element) nameNodeList.item(0);
                            	    						NodeList children = nameElement.getChildNodes();
                            	    						controlName = children.item(0).getNodeValue();
                            	    					}

            	    	           		        		// Skip if name starts with "T" and when skipping is selected.
            	    	           		        		if (!skipTPoints || !controlName.trim().startsWith("T")) {
            	    	           		        			ControlMarker marker = new ControlMarker("", "", lat, lon);
            	    	            	    				if (importCodes) {
            	    	            	    					marker.label = controlName.trim();
            	    	            	    				}
            	    	           		        			course.getControls().add(marker);
            	    	           		        		}
               	   		                    	}
               	   		                    }

               	   		                    // Set control labels.
               	   		                    labelControls(course);

               	   		                    // Add course.
               	   		                    courses.add(course);
               							}
               						}
               					}
               				}
           				}

           				// Create list of course names for spinner.
           				if (courses.size() > 0) {
           					courseNames = new String[courses.size()];
           					for (int i = 0; i < courses.size(); i++) {
           						courseNames[i] = ((Course) courses.get(i)).getRteName().trim();
           					}
           				}
               		}
               	}
           		catch(Exception e) {	
    	            courseNameField.setText("");
    	            courseInfoView.setText("-");
    	            courseNames = new String[]{"-"};

    	            new AlertDialog.Builder(CourseImportActivity.this)
    	            	.setMessage(getString(se.branefen.gpsorientering.R.string.msg_gpx_file_format_error))
    	            	.setPositiveButton(getString(se.branefen.gpsorientering.R.string.ok), null)
    	            	.show();
           		}
           	}
			else if (tempName.endsWith("kml")) {
				// The boolean result is not needed here, because the spinner is rebound below in
				// all cases.
				parseKmlCourses(tempName);
			}
			else if (tempName.endsWith("kmz")) {  // A kmz file is a zip archive containing kml files.
				
				// Only kml files in the root of the archive are extracted.
				
	        	String kmlFileName = "";
				// A KMZ is a zip archive. Only .kml entries whose names contain no "/" are
				// extracted.
				String path = PathUtil.joinPath(getFilesDir(), "/gpsorienteering");
	        	File dir = new File(path);
				ZipInputStream zis = null;
				try {
					File inputFile = new File(dir, tempName);
					FileInputStream fis = new FileInputStream(inputFile);
					zis = new ZipInputStream(new BufferedInputStream(fis));
					ZipEntry ze;
					byte[] buffer = new byte[1024];

					while ((ze = zis.getNextEntry()) != null) {
						String fileName = ze.getName();
						if (fileName.endsWith(".kml") && !fileName.contains("/")) {
							//  Extract the file to a temorary file.
							File tempFile = new File(dir, "_tempkml");
							FileOutputStream fos = new FileOutputStream(tempFile);
							try {
								int len;
								// zis.read returns -1 at the end of the current entry, so only
								// that entry is copied.
								while ((len = zis.read(buffer)) != -1) {
									fos.write(buffer, 0, len);
								}
							}
							finally {
								fos.close();
							}
							kmlFileName = tempFile.toString();
						}
						zis.closeEntry();
					}
					zis.close();
				}
				catch(IOException e) {
					// On a read error, kmlFileName is blanked so the parse step below is skipped,
					// and the course list is emptied.
					kmlFileName = "";
					e.printStackTrace();
					courses.clear();
					showInvalidKml();
				}
				finally {
					closeQuietly(zis);
				}
				
				if (!kmlFileName.equals("")) {
		            // Parse kml file
	           		File fl = new File(dir.toString() + "/" + tempName);
	           		File nml = new File(dir, "_tempkml");
					KmlImporter kmlImporter = new KmlImporter();
					// Checks the original archive and the extracted KML for a ground overlay. The
					// result allows populateMaps to offer importing a map when no map covers the
					// course.
					showNameDialog = kmlImporter.hasGroundOverlayFor(fl, nml);
					// Parsed before the delete that follows, because parseKmlCourses reads
					// _tempkml from disk.
					parseKmlCourses("_tempkml");
					nml.delete();
				}
	           	}
		}
			
		// Setting a new adapter makes the spinner report its first entry as selected, which runs
		// courseSelectedListener and refreshes the map list.
		if (courseNames != null) {
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(CourseImportActivity.this, android.R.layout.simple_spinner_item, courseNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			courseSpinner.setAdapter(adapter);
		}
    }
	
	// Set control labels.
	private void labelControls(Course course) {
		boolean firstControl = true;
		int controlNumber = 0;
		for (ControlMarker controlMarker : (Vector<ControlMarker>) course.getControls()) {
			// The first marker is checked first, so with one marker it is marked as the start, not
			// the finish.
			if (firstControl) {
				controlMarker.title = getString(se.branefen.gpsorientering.R.string.start);
				controlMarker.code = "StartPoint";
			}
			else if (controlNumber == course.getControlCount() - 1){
				controlMarker.title = getString(se.branefen.gpsorientering.R.string.finish);
				controlMarker.code = "FinishPoint";
			}
			else {
				controlMarker.title = Integer.toString(controlNumber);
				controlMarker.code = "Control";
			}
			controlNumber++;
			firstControl = false;            	    				
		}
	}	
	
	/**
	 * Handles the picker result for request 59. Any result other than OK closes the activity.
	 * Otherwise the display name is found, sanitized and given a lower-case extension, and only
	 * gpx, kml and kmz are accepted. The file is then copied into files/gpsorienteering under that
	 * name and parsed by loadCourseFile.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		switch(requestCode) { 
       		case 59: { 
		    	if (resultCode == RESULT_OK) {  
		    		Uri selectedFileUri = imageReturnedIntent.getData();
					String selectedFile = selectedFileUri.toString();
					String name = "";

					File fl = new File(selectedFile);
					
					boolean fileTransferCompleted = false;

					// Content URIs get their display name from the content resolver, and file URIs
					// use their last path segment. Any other scheme leaves the name empty, so the
					// file is rejected below.
					if (selectedFile.startsWith("content://")) {
						Cursor returnCursor = null;
						try {
							// Query the file's metadata.
							returnCursor = getContentResolver().query(selectedFileUri, null, null, null, null);

							// Get the file's display name.
							if (returnCursor != null && returnCursor.moveToFirst()) {
								int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
								if (nameIndex >= 0) {  // Defensive.
									name = returnCursor.getString(nameIndex);
								}
							}
						}
						finally {
							if (returnCursor != null) {
								returnCursor.close();
							}
						}
					}
					else if (selectedFile.startsWith("file://")) {
						name = fl.getName();
					}
						
					name = TextUtil.sanitize(name);
					
					// Lower-cases only the last three characters, so "Course.GPX" becomes
					// "Course.gpx".
					if (name.length() >= 3) {
						// Make sure the file type extension is in lower case.
						String nameWithoutFiletype = name.substring(0, name.length() - 3);
						String fileType = name.substring(name.length() - 3).toLowerCase();
						name = nameWithoutFiletype + fileType;
					}
					
					// An unsupported type shows a toast and finishes the activity. The empty
					// fileName makes the copy below skip.
					if (name.endsWith(".gpx") || name.endsWith(".kml") || name.endsWith(".kmz")) {
						fileName = name;
					}
					else {
						fileName = "";
						Toast.makeText(CourseImportActivity.this, 
							getString(se.branefen.gpsorientering.R.string.msg_kml_file_format_not_supported),
							Toast.LENGTH_LONG).show();
						finish();
					}
					
					if (!fileName.equals("")) {
						// Copy the selected file to the app's files directory.
		       			InputStream inputStream = null;
		       			OutputStream outputStream = null;
		       			try {
	            			File filesDir = getFilesDir();
	            			inputStream = getContentResolver().openInputStream(selectedFileUri);
	            			// An existing file with the same name is overwritten. If the
	            			// gpsorienteering folder does not exist, opening the file throws and
	            			// the catch below runs.
	            			outputStream = new FileOutputStream(filesDir + "/gpsorienteering/" + fileName);

	                    	int len;
	                    	byte[] buffer = new byte[1024];
	                    	while ((len = inputStream.read(buffer)) != -1) {
	                    		outputStream.write(buffer, 0, len);
	                    	}
	                    	inputStream.close();

	                    	outputStream.flush();
	                    	outputStream.close();
	                    	
	                		fileTransferCompleted = true;
		       			}
		       			catch (Exception e) {
		    	        	new AlertDialog.Builder(CourseImportActivity.this)
		    	    			.setTitle(se.branefen.gpsorientering.R.string.access_to_file_denied)
		    	    			.setMessage(se.branefen.gpsorientering.R.string.allow_access_to_manage_all_files)
		    	    			.setNegativeButton(se.branefen.gpsorientering.R.string.ok, finishListener)
		    	    			.show(); 
		           		}
		       			finally {
		       				closeQuietly(inputStream);
		       				closeQuietly(outputStream);
		       			}
	           			
	           			// Parsing starts only after the whole file was copied and closed.
	           			if (fileTransferCompleted) {
	           				loadCourseFile();
	           			}
					}
		    	} 
		    	else {
		    		finish();
		    	}
		    }
	   	}
    }

	/**
	 * Looks up the views and attaches their listeners, then immediately shows the dialog that
	 * starts the file selection. Nothing is parsed until onActivityResult receives a file.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(se.branefen.gpsorientering.R.layout.course_import);

		androidx.appcompat.app.ActionBar bar = getSupportActionBar();
		bar.show();
		bar.setDisplayOptions(1, 1);
		bar.setDisplayOptions(2, 2);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userName = prefs.getString("username", "");

		courseNameField = (EditText) findViewById(se.branefen.gpsorientering.R.id.courseName);
		courseInfoView = (TextView) findViewById(se.branefen.gpsorientering.R.id.courseInfo);

        importCodesBox = (CheckBox) findViewById(se.branefen.gpsorientering.R.id.importCodes);
        importCodesBox.setOnClickListener(importCodesListener);
        // The check boxes start from the field defaults, with both options on.
        importCodesBox.setChecked(importCodes);

        skipTBox = (CheckBox) findViewById(se.branefen.gpsorientering.R.id.skipT);
        skipTBox.setOnClickListener(skipTListener);
        skipTBox.setChecked(skipTPoints);

        courseSpinner = (Spinner) findViewById(se.branefen.gpsorientering.R.id.select_course);
		courseSpinner.setOnItemSelectedListener(courseSelectedListener);

		mapSpinner = (Spinner) findViewById(se.branefen.gpsorientering.R.id.select_map);
		// The map spinner uses ImportSpinnerSelectionListener, not the mapSelectedListener field.
		mapSpinner.setOnItemSelectedListener(new ImportSpinnerSelectionListener(this, 1));

        Button applyButton = (Button) findViewById(se.branefen.gpsorientering.R.id.apply);
        applyButton.setOnClickListener(applyListener);

		Button cancelButton = (Button) findViewById(se.branefen.gpsorientering.R.id.cancel);
        cancelButton.setOnClickListener(cancelButtonListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(se.branefen.gpsorientering.R.string.import_course);
        builder.setMessage(se.branefen.gpsorientering.R.string.import_course_filetypes);

        // Cancel closes the activity through finishListener, and "select file" opens the picker
        // through selectFileListener.
        builder.setNegativeButton(getString(se.branefen.gpsorientering.R.string.cancel), finishListener)
			.setPositiveButton(getString(se.branefen.gpsorientering.R.string.select_file), selectFileListener)
			.show();
    }

	/**
	 * Removes the copied course file when the activity is destroyed. fileName holds the same
	 * sanitized name that was used for the copy.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();

        if (!fileName.equals("")) {
        	File filesDir = getFilesDir();
        	File fl = new File(filesDir + "/gpsorienteering/" + fileName);
        	fl.delete();
    	}
	}
}
