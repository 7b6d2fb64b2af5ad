/*
 * Click listener shared by many screens. The constructor stores an owner object and an integer
 * kind, and onClick casts owner to the screen type that kind selects and runs that screen's button
 * logic. Kinds 0 to 10 each map to one screen, and every other kind is treated as
 * TrackSettingsActivity, so a wrong pairing fails with ClassCastException on the first click.
 * Branches read the owner's fields directly and end by showing a toast, toggling view visibility,
 * starting work, or setting a result and finishing. Kind 5 validates course input, writes a new
 * GPX course file and returns its id.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import util.TextUtil;
import app.mapimport.GpxFileFilter;
import app.mapimport.NetworkUtils;
import app.mapimport.PathUtil;

final class ClickHandler implements View.OnClickListener {
	
	/**
	 * Selects the branch in onClick. It is fixed at construction, so each listener instance serves
	 * one screen.
	 */
	public final int kind;	
	/**
	 * Held as Object because the kinds cover activities, a fragment and other classes. It is cast
	 * again on every use.
	 */
	final Object owner;
	
	@Override
	public final void onClick(View view) {
		switch (kind) {
		case 0: {
			//---------start CalibrateMapActivity---------
			Intent intent = new Intent((CalibrateMapActivity)owner,
					MapInfoEditActivity.class);
			// The calibration's map id travels under key "mapid". The result of this launch comes
			// back with request code 29.
			Bundle b = new Bundle();
			b.putString("mapid", 
					((CalibrateMapActivity) owner).mapCalibration.getMapId());	
			intent.putExtras(b);
			((CalibrateMapActivity)owner).startActivityForResult(intent, 29);			
			break;
		} case 1: {
			//---------start CalibrationWorldFileImportActivity---------
			if ((((CalibrationWorldFileImportActivity)owner).latitude==0)	|| 
					(((CalibrationWorldFileImportActivity)owner).longitude==0) ) {
				Toast.makeText(((CalibrationWorldFileImportActivity)owner).getApplicationContext(), 
						((CalibrationWorldFileImportActivity)owner).
						getString(R.string.msg_worldfile_import_not_complete), 
						Toast.LENGTH_LONG).show();
			} else {
		    	//only close if successful apply of fix points
				if (CalibrationWorldFileImportActivity.applyFixPoints(
						(CalibrationWorldFileImportActivity)owner)) {
					((CalibrationWorldFileImportActivity)owner).setResult(Activity.RESULT_OK);			
					// The world file is deleted only after applyFixPoints succeeded and RESULT_OK
					// was set. If applyFixPoints returns false, nothing is deleted and the
					// activity stays open.
					CalibrationWorldFileImportActivity.deleteWorldFile(
							(CalibrationWorldFileImportActivity)owner);
					((CalibrationWorldFileImportActivity)owner).finish();
				}
			}			
			break;
		} case 2: {
			//---------start CoursePropertiesActivity---------
			//maze course not possible with only 1 control
			if (((CoursePropertiesActivity)owner).mazeBox.isChecked() && 
					((CoursePropertiesActivity)owner).course.getControlCount() < 2) {
				Toast.makeText(((CoursePropertiesActivity)owner).getApplicationContext(), 
						((CoursePropertiesActivity)owner).
						getString(R.string.maze_requires_2_cps), 
						Toast.LENGTH_SHORT).show();
				((CoursePropertiesActivity)owner).mazeBox.setChecked(false);
			}			
			break;
		} case 3: {
			//---------start DateTimeDialog---------
			if (((DateTimeDialog)owner).noLimitBox.isChecked()) {
				((DateTimeDialog)owner).dateView.setVisibility(View.GONE);
				((DateTimeDialog)owner).timeView.setVisibility(View.GONE);
			} else {
				((DateTimeDialog)owner).dateView.setVisibility(View.VISIBLE);
				((DateTimeDialog)owner).timeView.setVisibility(View.VISIBLE);
			}			
			break;
		} case 4: {
			//---------start EndTimeSetting---------
			if (((EndTimeSetting)owner).noLimitBox.isChecked()) {
				((EndTimeSetting)owner).openTimeView.setVisibility(View.GONE);
				((EndTimeSetting)owner).dashView.setVisibility(View.GONE);
				((EndTimeSetting)owner).closeTimeView.setVisibility(View.GONE);
			} else {
				((EndTimeSetting)owner).openTimeView.setVisibility(View.VISIBLE);
				((EndTimeSetting)owner).dashView.setVisibility(View.VISIBLE);
				((EndTimeSetting)owner).closeTimeView.setVisibility(View.VISIBLE);
			}			
			break;
		} case 5: {
			//---------start CreateNewCourseActivity---------
			if (((CreateNewCourseActivity)owner).hasMaps) {
				// An empty selectedMapId means no map was chosen. It gets the same no-map toast as
				// having no maps at all.
				if (!((CreateNewCourseActivity)owner).selectedMapId.equals("")) {
					String courseName = ((CreateNewCourseActivity)owner).courseName.
							getText().toString().trim();
					if (courseName.equals("")) {
						Toast.makeText(((CreateNewCourseActivity)owner).getApplicationContext(), 
								((CreateNewCourseActivity)owner).getString
								(R.string.msg_course_name_missing),	Toast.LENGTH_LONG).show();
					} else if (TextUtil.hasInvalidChars(courseName)) {
						Toast.makeText(((CreateNewCourseActivity)owner).getApplicationContext(), 
								((CreateNewCourseActivity)owner).getString
								(R.string.msg_course_name_invalid_chars) + ":\n / \\ ? % * : | \" < > &", 
								Toast.LENGTH_SHORT).show();
					} else {
						boolean nameExists = false;
				    	// Existing course names are found by listing the courses folder through
				    	// GpxFileFilter with "gpx". Each entry is turned back into a name with
				    	// TextUtil.courseNameFromFile and compared with equals, so names differing
				    	// only in case count as different.
				    	FilenameFilter xmlFilter = new GpxFileFilter("gpx");
						// Despite the variable name, this is the app's internal files directory.
						File sdCard = ((CreateNewCourseActivity)owner).getFilesDir();
						File directory = new File(PathUtil.joinPath(
								sdCard, "/gpsorienteering/courses"));// course file path
						String[] files = directory.list(xmlFilter);
						for (int i=0; i < files.length; i++) {
							if (TextUtil.courseNameFromFile(files[i]).equals(courseName)) {
								nameExists = true;
								break;
							}
						}
						
						if (nameExists) {
							Toast.makeText(((CreateNewCourseActivity)owner).getApplicationContext(), 
									((CreateNewCourseActivity)owner).getString
									(R.string.msg_course_name_used), 
									Toast.LENGTH_SHORT).show();
						} else {
							String timeLimitStr = ((CreateNewCourseActivity)owner).
									timeLimitField.getText().toString();
							String penaltyTlStr = ((CreateNewCourseActivity)owner).
									penaltyTlField.getText().toString();
							String penaltyManualStr = ((CreateNewCourseActivity)owner).
									penaltyManField.getText().toString();
						
							// Each numeric field is normalised the same way: an empty field gets a
							// default, text longer than the field width is clamped to all nines,
							// and then the value is range-checked. Example: "12345" becomes
							// "9999", which parses to 9999 and exceeds 24 * 60 = 1440, so the
							// click stops with a toast.
							if (timeLimitStr.equals(""))//set default time limit 45 minutes
								timeLimitStr = Integer.toString(45);
							if (timeLimitStr.length() > 4)//maximum time filed width
								timeLimitStr = "9999";
							int timeLimit = Integer.parseInt(timeLimitStr);
							// The limit is in minutes, so 1440 is one day. 1440 itself is
							// accepted.
							if (timeLimit > 24 * 60) {// maximum time limit one day 
								Toast.makeText(((CreateNewCourseActivity)owner).getApplicationContext(),
										R.string.max_time_limit, Toast.LENGTH_SHORT).show();
								return;
							}
						
							// An empty time penalty defaults to 2. "1234" becomes "999" and then
							// fails the check against 100, while 100 itself passes.
							if (penaltyTlStr.equals(""))//set default time penalty
								penaltyTlStr = Integer.toString(2);
							if (penaltyTlStr.length() > 3)//maximum time filed width
								penaltyTlStr = "999";
							int penaltyTimeLimit = Integer.parseInt(penaltyTlStr);
							if (penaltyTimeLimit > 100) {// maximum time penalty 100  
								Toast.makeText(((CreateNewCourseActivity)owner).getApplicationContext(),
										R.string.max_penalty_time_limit, Toast.LENGTH_SHORT).show();
								return;
							}
						
							// The manual penalty follows the same rules as the time penalty:
							// default 2, clamp to 999, reject above 100.
							if (penaltyManualStr.equals(""))
								penaltyManualStr = Integer.toString(2);
							if (penaltyManualStr.length() > 3)//maximum time filed width
								penaltyManualStr = "999";
							int penaltyManual = Integer.parseInt(penaltyManualStr);
							if (penaltyManual > 100) {// maximum time penalty 100  
								Toast.makeText(((CreateNewCourseActivity)owner).getApplicationContext(),
										R.string.max_penalty_manual, Toast.LENGTH_SHORT).show();
								return;
							}
							String reqNbCp = ((CreateNewCourseActivity)owner).
									requiredNbCpField.getText().toString();
							// An empty required-controls field means 0. For example, "-5" parses
							// to -5 and is rejected with a toast, while "0" passes.
							if (reqNbCp.equals(""))
								reqNbCp = "0";
							if (reqNbCp.length() > 3)//maximum time filed width
								reqNbCp = "999";
							int requiredNbCp = Integer.parseInt(reqNbCp);
							if (requiredNbCp < 0) {  
								Toast.makeText(((CreateNewCourseActivity)owner).getApplicationContext(),
										R.string.invalid_reqnbcp, Toast.LENGTH_SHORT).show();
								return;
							}
							
							// All validation is done before this point, so a file is written only
							// for accepted input. The id is written inside the file and is also
							// part of its file name.
							String courseId = TextUtil.newId();
							XmlWriter gpxFileWriter = null;
								try {
									sdCard = ((CreateNewCourseActivity)owner).getFilesDir();
									File gpxFile = new File(sdCard, "/gpsorienteering/courses/" +
											TextUtil.courseFileName(courseName, courseId));
									// The endElement calls below follow the start calls in reverse
									// order: extensions, metadata, rte, then gpx. The rte holds
									// only the course name.
									gpxFileWriter = new XmlWriter(gpxFile);
								
									// The root element carries the GPX 1.1 namespace and schema
									// location as one raw attribute string.
									gpxFileWriter.startElementWithAttribute("gpx", "xmlns=\"" +
										"http://www.topografix.com/GPX/1/1\" creator=\"GPS_Orienteering\" " +
										"version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/" +
								        "XMLSchema-instance\" xsi:schemaLocation=\"http://www." +
										"topografix.com/GPX/1/1 http://www." +
										"topografix.com/GPX/1/1/gpx.xsd\"");
									// metadata element
									gpxFileWriter.startElement("metadata");
									//time element in Metadata
									gpxFileWriter.writeElement("time", TextUtil.formatDateTime(new Date()));
									//extensions
									gpxFileWriter.startElement("extensions");
									gpxFileWriter.writeElement("map", 
											((CreateNewCourseActivity)owner).selectedMapName);
									gpxFileWriter.writeElement("mapid", 
											((CreateNewCourseActivity)owner).selectedMapId);
									gpxFileWriter.writeElement("courseid", courseId);
									gpxFileWriter.writeElement("username",
											((CreateNewCourseActivity)owner).username);
									//Show position by default when course is created
									gpxFileWriter.writeElement("allowshowposition", 
											Boolean.toString(true));
								
									//Race type
									gpxFileWriter.writeElement("racetype", 
									Integer.toString(((CreateNewCourseActivity)owner).selectedType));
									//required extension properties for type "2" timed
									if (((CreateNewCourseActivity)owner).selectedType==2) {
										// Only race type 2 stores the time limit and both
										// penalties. For other types, these parsed values are
										// validated but not written.
										gpxFileWriter.writeElement("racetimelimit",
												Integer.toString(timeLimit));
										//write time penalty
										gpxFileWriter.writeElement("racepenalty_timelimit",
												Integer.toString(penaltyTimeLimit));
										//write manual penalty
										gpxFileWriter.writeElement("racepenalty_manual",
												Integer.toString(penaltyManual));
									}
									
									//required extension properties for type "3"
									if (((CreateNewCourseActivity)owner).selectedType==3) {
										// Only race type 3 stores the required number of controls.
										// A file holds at most one of these two groups, since
										// selectedType can equal only one of them.
										gpxFileWriter.writeElement("required_nb_cp",
												Integer.toString(requiredNbCp));
									}
									// Closes extensions.
									gpxFileWriter.endElement();
								
									gpxFileWriter.endElement();// end "metadata" element
								
									gpxFileWriter.startElement("rte");
								
									gpxFileWriter.writeElement("name", courseName);
								
									gpxFileWriter.endElement(); // end "rte" element
								
									gpxFileWriter.endElement(); // end "gpx" element
									// Setting the writer to null after a successful close keeps
									// the finally block from closing it a second time.
									gpxFileWriter.close(); //close the file
									gpxFileWriter = null;
								
								} catch (Exception e) {
									// A write failure stops the steps below; no course id is
									// returned.
									e.getMessage();
									Toast.makeText(((CreateNewCourseActivity)owner).getApplicationContext(),
											R.string.create_file_failed, Toast.LENGTH_LONG).show();
									return;
								} finally {
									// The writer is non-null here only when an exception
									// interrupted writing. A failure while closing is swallowed,
									// so the toast and return in the catch still stand.
									if (gpxFileWriter != null) {
										try {
											gpxFileWriter.close();
										} catch (Exception closeEx) {
											closeEx.getMessage();
										}
									}
								}
							
								// Reached only after the file was written. commit stores the flag
								// synchronously before the activity finishes.
								SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( 
										((CreateNewCourseActivity)owner).getApplicationContext()); 		
							    SharedPreferences.Editor editor = sharedPref.edit();		
							    editor.putBoolean("check_user_registered", true);
							    editor.commit();	
							
								// Returns RESULT_OK with the new course id as "courseid".
								Intent result = new Intent();
								result.putExtra("courseid", courseId);
								((CreateNewCourseActivity)owner).setResult(Activity.RESULT_OK, result);
								((CreateNewCourseActivity)owner).finish();
						}
					}
				} else {
					Toast.makeText(((CreateNewCourseActivity)owner).getApplicationContext(), 
							((CreateNewCourseActivity)owner).getString
							(R.string.msg_no_map), 
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(((CreateNewCourseActivity)owner).getApplicationContext(), 
						((CreateNewCourseActivity)owner).getString
						(R.string.msg_no_map),	Toast.LENGTH_SHORT).show();
			}	
			break;
		} case 6: {
			//---------start FileDownloadActivity---------
			((FileDownloadActivity)owner).code = ((FileDownloadActivity)owner).
				identificationCodeField.getText().toString();
			// The entered code is saved on the activity even when rejected. Only exactly 8
			// characters, spaces included, start the download.
			if (((FileDownloadActivity)owner).code.length() == 8)
				FileDownloadActivity.startDownload((FileDownloadActivity)owner);
			else 
				Toast.makeText(((FileDownloadActivity)owner).getApplicationContext(), 
						((FileDownloadActivity)owner).getString(R.string.enter_code_8_char), 
						Toast.LENGTH_SHORT).show();			
			break;
		} case 7: {
			//---------start ResultListFragment---------
			AlertDialog.Builder builder = new AlertDialog.Builder(
					((ResultListFragment)owner).getActivity ());
			builder.setTitle(((ResultListFragment)owner).getString(R.string.sort_order));
			String[] sortValues = new String[] {
					((ResultListFragment)owner).getString(R.string.sort_alphabetically),
					((ResultListFragment)owner).getString(R.string.sort_newest_first)};
			Context context = ((ResultListFragment)owner).getActivity();
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context); 
			// Preference "sort_results" defaults to "3". Only "1" preselects the alphabetical
			// entry at index 0; every other value, including the default, preselects newest first
			// at index 1.
			String resultSort = sharedPref.getString("sort_results", "3");
			int idx = 0;
			if (!resultSort.equals("1"))
				idx=1;
			// The choice is handled by a DialogClickListener of kind 5 that receives this
			// ClickHandler, not the fragment, as its owner.
			builder.setSingleChoiceItems
				(sortValues, idx, new DialogClickListener(this,5));
			AlertDialog sortDialog = builder.create();
			sortDialog.show();
			((ResultListFragment)owner).filterField.clearFocus();				
			break;
		} case 8: {
			//---------start MapWizardActivity---------
			Intent result = new Intent();
			// Result code 220 is a custom code, not RESULT_OK. It carries the source name back
			// under "source".
			result.putExtra("source", ((MapWizardActivity)owner).sourceName);
    		((MapWizardActivity)owner).setResult(220, result);
    		((MapWizardActivity)owner).finish();			
			break;
		} case 9: {
			//---------start OmapsMapActivity---------
			if (((OmapsMapActivity)owner).isPublic) {//map is public map
				// Before downloading, every map id file is loaded into a fresh MapCalibration. A
				// stored map with the same name and source stops the import with an error.
				FilenameFilter xmlFilter = new GpxFileFilter("xml");					
		    	File sdCard = ((OmapsMapActivity)owner).getFilesDir();					
				File directory = new File(PathUtil.joinPath(
						sdCard, "/gpsorienteering/mapids"));// directory path
		    	String[] files = directory.list(xmlFilter);	    		
				int i = 0;
				// The loop variable is not read. Instead, files[i++] walks the same array in step
				// with it.
				for (String name: files) {
					//look into mapcalibration
					MapCalibration calib = new MapCalibration(
							((OmapsMapActivity)owner).getApplicationContext());
					calib.loadMap(TextUtil.removeExtension(files[i++]));
			    	if ((calib.getMapName().equals(((OmapsMapActivity)owner).
			    			mapName))&&
			    			(calib.getSource().equals("Omaps"))) {
			    		
			    		OmapsMapActivity.showImportError((OmapsMapActivity)owner, ((OmapsMapActivity)owner).
			    		getString(R.string.msg_map_already_exist));
			    		return;
					}		           	
		    	}
	    	    //check connection to network
				if (!NetworkUtils.isOnline()) {
					// The network check comes after the duplicate check, so an existing map is
					// reported even when offline.
					OmapsMapActivity.showImportError((OmapsMapActivity)owner, ((OmapsMapActivity)owner).
					getString(R.string.failed_to_connect_to_server));
					return;
				}
				//start background task
				MapDownloadOrTokenTask task = new MapDownloadOrTokenTask
						(((OmapsMapActivity)owner), 0);
				// The download continues in the background task, and this click returns at once.
				task.execute();
			} else {
			//Map is not public	
				OmapsMapActivity.showImportError((OmapsMapActivity)owner, "Kartan är inte publik. " +
						"Var vänlig och kontakta klubben/organisationen för mer information!");
			}
			break;
		} case 10: {
			//---------start ResultMapActivity---------
			if (((ResultMapActivity)owner).viewMode == 0) {//show info
				((ResultMapActivity)owner).touchLayout.setVisibility(View.VISIBLE);
				((ResultMapActivity)owner).infoBox.setVisibility(View.GONE);
				//view mode graphics
				((ResultMapActivity)owner).viewMode = 1;
				((ResultMapActivity)owner).updateButtonLayout();
				((ResultMapActivity)owner).touchView.invalidate();
			} else {//hide info
				((ResultMapActivity)owner).touchLayout.setVisibility(View.GONE);
				((ResultMapActivity)owner).infoBox.setVisibility(View.VISIBLE);
				((ResultMapActivity)owner).viewMode = 0;
			}
			// This runs after either branch, so leg box visibility is refreshed in both modes.
			// Only the switch to mode 1 updates the button layout and redraws touchView.
			ResultMapActivity.updateLegBoxVisibility(((ResultMapActivity)owner));
			break;
		} default: {
			// Every kind not matched above lands here. The checkbox state is saved under "info_D"
			// on each click.
			Context context = ((TrackSettingsActivity)owner);
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context); 
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("info_D", ((TrackSettingsActivity)owner).infoDBox.isChecked());
			editor.commit();
		}
		
		}
	}	
	
	/**
	 * Argument order is owner, then kind, and the kind must match the owner's type.
	 */
	public ClickHandler(Object owner, int kind ) {
		this.kind = kind;
		this.owner = owner;
	
	}

}
