/*
 * Imports a GPX track recorded outside the app as a race result for one course. onCreate loads the
 * course named by the courseid extra and asks for a file. onActivityResult copies the chosen file
 * into the private gpsorienteering folder and reads its track points into punches in rising time
 * order. It then runs matchPunches with a 15 m radius for non-primary controls, and again with 50
 * m if the result is not complete. matchPunches fills matches with every candidate control visit
 * and selectedMatches with the chosen sequence, leaving counters and a status code in elapsed that
 * decide the message shown; saveResult later turns selectedMatches into a RaceRecord with one
 * track per leg, and onDestroy deletes the copied file.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.mapimport.PathUtil;
import util.TextUtil;

public class ResultImportActivity extends AppCompatActivity
{
	private TextView fileView = null;
	EditText userNameEdit = null;
	private String courseId;
	private TextView courseInfoView = null;
	private String fileName = "";
	/**
	 * Punch objects read from the track, kept in strictly rising time order; match items refer to
	 * them by index.
	 */
	private Vector punches = new Vector();
	/**
	 * Every candidate visit found by matchPunches, one item per corridor crossing or nearby pass,
	 * sorted by SortOrderComparator.
	 */
	private Vector matches = new Vector();			//SortItem
	/**
	 * The chosen sequence from start to finish; saveResult builds one leg for each consecutive
	 * pair.
	 */
	private Vector selectedMatches = new Vector();	//SortItem
	private Course course;
	/**
	 * Used by matchPunches as counters, not as a time: hours is the number of selected matches
	 * including start and finish, and the other fields are explained where matchPunches resets
	 * them.
	 */
	ElapsedTime elapsed = new ElapsedTime();
	boolean trackParsed = false;
	private DialogInterface.OnClickListener selectFileListener = new DialogClickListener(this, 7);
	DialogInterface.OnClickListener cancelDialogListener = new ActivityDialogClickListener(this, 6);			
	View.OnClickListener applyListener = new ButtonClickListener(this, 8);
	View.OnClickListener cancelListener = new ActivityClickListener(this, 13);			

	static void saveResult(ResultImportActivity importActivity)
	{
		// hours counts start and finish, so subtracting 2 leaves the intermediate controls; with 5
		// required and 6 selected, 4 < 5 marks the race aborted.
		boolean aborted = importActivity.elapsed.hours - 2 < importActivity.course.getRequiredControlCount();
		
		String resultId = TextUtil.newId();
		File writeFilesDir = importActivity.getFilesDir();
		new File(PathUtil.joinPath(writeFilesDir, "/gpsorienteering/result"));
		// Precondition: selectedMatches holds at least one item; its first punch supplies the race
		// date used in the result name and record.
		Punch firstPunch = ((Punch)(importActivity.punches.elementAt(((SortItem)(importActivity.selectedMatches.elementAt(0))).punchIndex)));
		Date raceDate = new Date(firstPunch.time);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd HHmm");
		String userName = importActivity.userNameEdit.getText().toString();
		// Example name: the route name, then date and time as yyMMdd HHmm, then the new id and
		// .gpx.
		String newResultName = importActivity.course.getRteName() + " " + dateFormat.format(raceDate) + " " + resultId + ".gpx";
		RaceRecord resultRaceRecord = new RaceRecord();
		resultRaceRecord.startNewRace(importActivity, newResultName, importActivity.course, raceDate, resultId, userName, false);
		resultRaceRecord.disableSave();

		// Vector.clone gives a shallow copy, so moving controls between the remaining and finished
		// lists leaves the course's own list unchanged.
		Vector localControls = (Vector)(importActivity.course.getControls().clone());
		Vector finishedControls = new Vector();

		// The first control counts as finished before any leg, since the first selected match is
		// the start.
		ControlMarker firstControl = (ControlMarker)localControls.get(0);
		finishedControls.add(firstControl);
		localControls.remove(firstControl);		
		for (int point = 1 ; point < importActivity.selectedMatches.size() ; point++)
		{
			// create track according to selected punches
			resultRaceRecord.startTrack();
			// A leg runs from the previous selected punch to this one with both ends included, so
			// each boundary punch appears in two consecutive tracks.
			int firstTrackPoint = ((SortItem)(importActivity.selectedMatches.elementAt(point-1))).punchIndex;
			int lastTrackPoint = ((SortItem)(importActivity.selectedMatches.elementAt(point))).punchIndex;
			
			for (int trackPoint = firstTrackPoint ; trackPoint <= lastTrackPoint ; trackPoint++)
			{
				resultRaceRecord.addPoint(((Punch)(importActivity.punches.elementAt(trackPoint))));
			}

			// Type 2 comes from a non-primary control passed more than 15 m away, and is passed to
			// saveRace as manual.
			boolean manual = ((SortItem)(importActivity.selectedMatches.elementAt(point))).matchType == 2;
			// add selected punch to finished controls
			ControlMarker lastControl = null;
			// The finish is taken as the last remaining control rather than looked up; every other
			// control is found by a title equal to its index written in decimal.
			if (((SortItem)(importActivity.selectedMatches.get(point))).controlIndex == importActivity.course.getControlCount()-1)
			{
				lastControl = (ControlMarker)localControls.lastElement();									
			}
			else
			{
				int index = importActivity.indexOfControl(localControls, Integer.toString(((SortItem)(importActivity.selectedMatches.get(point))).controlIndex));
				lastControl = (ControlMarker)localControls.get(index);
			}
			finishedControls.add(lastControl);
			localControls.remove(lastControl);

			// save track
			resultRaceRecord.saveRace(manual, false, finishedControls, localControls);
		}

		resultRaceRecord.finishRace(importActivity, importActivity.courseId, aborted, finishedControls, localControls);

		new ResultCache(importActivity, newResultName);
	}
	
	/**
	 * Linear search by title; returns the position of the first control whose title equals
	 * controlName, or -1 when none does.
	 */
	private int indexOfControl(Vector list, String controlName)
	{
		int index = 0;
		for (Iterator i = list.iterator() ; i.hasNext() ; index++)
		{
			ControlMarker control = (ControlMarker)(i.next()); 
			if (control.title.equals(controlName))
			{
				return index;
			}
		}
		return -1;
	}

	/**
	 * Resets its outputs and rebuilds matches and selectedMatches from punches and the course
	 * controls; secondTry widens the radius for non-primary controls from 15 to 50 m. Status codes
	 * left in elapsed.millis: 0 no start, 1 ordered course not complete, 2 start but no finish, 3
	 * start and finish but too few controls, 4 complete, 5 getStatusAt is not 1 at the first
	 * punch.
	 */
	private void matchPunches(boolean secondTry)
	{
		elapsed.hours = 0;
		elapsed.minutes = 0;		//number of extrapolated controls
		elapsed.seconds = 0;		//number of matches
		elapsed.millis = 0;		//result status
		selectedMatches.clear();
		matches.clear();
		int numberOfPunches = punches.size();

		int controlNumber = 0;				
		for (Iterator i = course.getControls().iterator() ; i.hasNext() ; controlNumber++)
		{
			ControlMarker control = (ControlMarker)(i.next());
			// control position
			double controlLatitude = control.posX;
			double controlLongitude = control.posY;
			// Primary controls match by a track section crossing a short line through the control;
			// other controls match by the closest pass within a radius.
			if (control.isPrimary())
			{
				// a track section matches if it crosses a corridor through the control
				int punchNumber = 0;
				double plat0 = 0.0;
				double plng0 = 0.0;
				for (Iterator j = punches.iterator() ; j.hasNext() ; punchNumber++)
				{
					Punch p = (Punch)(j.next());
					// Both coordinates zero means no previous punch yet, so the first punch only
					// starts the first section.
					if ((plat0 != 0.0) && (plng0 != 0.0))
					{
						// control.scale is used as the corridor's angle in degrees;
						// 0.017453292519943295 converts degrees to radians.
						double half = control.scale;
						double plat1 = p.lat;
						double plng1 = p.lon;
						// 25 m in degrees, split by the corridor angle
						double latOffset = Math.sin(half * 0.017453292519943295) * (Math.asin(3.919639857218495e-06) / 0.017453292519943295);
						// Divides 25 m by 6378137 m times the cosine of the latitude, the radius
						// of the latitude circle, so the east–west offset stays about 25 m at any
						// latitude.
						double lngOffset = Math.cos(half * 0.017453292519943295) * (Math.asin(25.0 / (Math.cos(controlLatitude * 0.017453292519943295) * 6378137.0)) / 0.017453292519943295);
						// one end of the corridor
						double cornerLat = controlLatitude + latOffset;
						double cornerLng = controlLongitude + lngOffset;
						// vector from that end to the other end
						double centerLatKontroll = controlLatitude - latOffset - cornerLat;
						double centerLngKontroll = controlLongitude - lngOffset - cornerLng;

						//using latitude and longitude
						double d1 = Math.atan2(centerLatKontroll, centerLngKontroll);
						double ds1 = Math.sin(d1);
						double dc1 = Math.cos(d1);

						//using latitude and longitude
						double d2 = Math.atan2(plat0 - plat1, plng0 - plng1);
						double ds2 = Math.sin(d2);
						double dc2 = Math.cos(d2);
						
						double side1 = Math.sqrt(centerLatKontroll*centerLatKontroll + centerLngKontroll*centerLngKontroll);
						double side2 = Math.sqrt((plat0 - plat1)*(plat0 - plat1) + (plng0 - plng1)*(plng0 - plng1));
						// parallel lines never intersect
						boolean sectionMatchCorridor = false;
						if (d1 != d2)
						{
							double lngFromCorner = p.lon - cornerLng;
							double latFromCorner = p.lat - cornerLat;
							// Solves corner + b·(dc1, ds1) = p + a·(dc2, ds2) in (longitude,
							// latitude): a is the distance from the current punch along the
							// section and b the distance from the corner along the corridor, both
							// in degrees.
							double a = (ds1 * lngFromCorner - dc1 * latFromCorner) / (ds2 * dc1 - ds1 * dc2);
							double b;
							// When the corridor is nearly east–west, ds1 is close to zero, so b
							// comes from the longitude equation instead to avoid dividing by it.
							if (Math.abs(ds1) < 0.0001)
							{
								b = (a * dc2 + lngFromCorner) / dc1;
							}
							else
							{
								b = (a * ds2 + latFromCorner) / ds1;
							}
							double max = side1;
							double min = 0;
							// Both parameters must lie strictly inside their segments; an
							// intersection exactly at an end does not count.
							if ((b > min) && (a > min) && (b < max) && (a < side2))
							{
								sectionMatchCorridor = true;
							}
						}
						if (sectionMatchCorridor)
						{
							// The match records the later punch of the crossing section, and each
							// crossing of the same control adds its own item.
							SortItem punch = new SortItem(controlNumber, punchNumber, 1);
							matches.add(punch);
						}
					}
					plat0 = p.lat;
					plng0 = p.lon;
				}
			}
			else
			{
				int maxDist = secondTry ? 50 : 15;

				int distance = maxDist+1;
				int distanceBack = maxDist+1;
				int distanceBackIndex = -1;
				// Once the best candidate is within 5 m it is no longer replaced during the same
				// pass. Example with a 15 m radius and distances 20, 12, 8, 10, 30: 12 becomes the
				// candidate, 8 replaces it, 10 does not, and at 30 the pass ends with a match at
				// the 8 m punch.
				int dbrDist = 5;
	
				int pIndex = 0;
				for (Iterator j = punches.iterator() ; j.hasNext() ; pIndex++)
				{
					Punch p = (Punch)(j.next());
					float[] distResult = new float[2];
					Location.distanceBetween(controlLatitude, controlLongitude, p.lat, p.lon, distResult);
					// Truncated to whole metres, so 15.9 m counts as 15.
					distance = (int)(distResult[0]);
					boolean addMatch = false;
					if ( distance <= maxDist )
					{
						if ((distance < distanceBack) && (distanceBack > dbrDist))
						{
							// found a better match
							distanceBack = distance;		
							distanceBackIndex = pIndex;
						}
					}
					else
					{
						// Leaving the radius ends a pass; a new pass can start later, so one
						// control can get several matches.
						if (distanceBackIndex != -1)
						{
							addMatch = true;
						}
					}
					// A pass still open at the last punch is closed here.
					if (pIndex == numberOfPunches-1)
					{
						if (distanceBackIndex != -1)
						{
							addMatch = true;		// there is a match
						}
					}
					if (addMatch)
					{
						// Type 1 for a pass within 15 m, type 2 for one between 16 and 50 m, which
						// only the second try can produce.
						SortItem punch = new SortItem(controlNumber, distanceBackIndex, distanceBack <= 15 ? 1 : 2);
						matches.add(punch);
						// Reset so the next pass starts with no candidate.
						distance = maxDist+1;
						distanceBack = maxDist+1;
						distanceBackIndex = -1;			//reset								
					}
				}
			}
		}
		
		elapsed.seconds = matches.size();
		// The selection below walks the matches in this comparator's order.
		Collections.sort(matches, new SortOrderComparator());

		// Race type 0: controls must be taken in course order; controlNumber2 is the index of the
		// next expected control.
		if (course.getRaceType() == 0)
		{
			SortItem lastMatch = null;
			// Example with controls 0 to 3 and matches c0 type 1, c1 type 2, c1 type 1, c2 type 1,
			// c3 type 1: the pending c1 type 2 is replaced by the direct c1, giving four
			// selections with hours 4 and minutes 0.
			int controlNumber2 = 0;
			for (Iterator i = matches.iterator() ; i.hasNext() ;)
			{
				SortItem punch = (SortItem)(i.next());
				int controlIndex = punch.controlIndex;
				if (lastMatch != null)
				{
					if ((controlIndex == controlNumber2-1) && (punch.matchType == 1))
					{
						// a direct match replaces the pending extrapolated one
						selectedMatches.add(punch);
						elapsed.hours++;
						lastMatch = null;
					}
				}
				// Matches for any control other than the expected one are ignored.
				if (controlIndex == controlNumber2)
				{
					if (lastMatch != null)
					{
						selectedMatches.add(lastMatch);
						elapsed.hours++;
						elapsed.minutes++;

						lastMatch = null;
					}
					if (punch.matchType == 1)
					{
						selectedMatches.add(punch);
						elapsed.hours++;
					}
					else
					{
						// An extrapolated match is held back so that a direct match for the same
						// control following it can take its place.
						lastMatch = punch;		
					}
					controlNumber2++;
				}
			}
			// A pending match left at the end is kept and counted as extrapolated.
			if (lastMatch != null)
			{
				selectedMatches.add(lastMatch);
				elapsed.hours++;
				elapsed.minutes++;
			}

			// No selection means no start was found.
			if (elapsed.hours == 0)
			{
				elapsed.millis = 0;
			}
			else
			{
				Punch firstPunch = ((Punch)(punches.elementAt(((SortItem)(selectedMatches.elementAt(0))).punchIndex)));
				Date firstPunchDate = new Date(firstPunch.time);
				if (course.getStatusAt(firstPunchDate) != 1)
				{
					elapsed.millis = 5;
				}
				else
				{
					// Complete only when the intermediate selections equal the required count
					// exactly; with 5 required, hours 7 gives status 4.
					if (elapsed.hours - 2 == course.getRequiredControlCount())
					{
						elapsed.millis = 4;
					}
					else
					{
						elapsed.millis = 1;
					}
				}
			}
		}
		else
		{
			// race starts at the first control and ends at the last one,
			// the controls in between may be taken in any order

			int firstIndex = -1;
			// The earliest match for control 0 in sorted order becomes the start.
			for (int c = 0 ; c < matches.size() ; c++)
			{
				if (((SortItem)matches.get(c)).controlIndex == 0)
				{
					firstIndex = c;
					elapsed.millis = 2;
					break;
				}
			}

			if (elapsed.millis == 0)
			{
				return;
			}
						
			int lastIndex = -1;
			int lastControl = course.getControlCount() - 1;
			// The finish is the latest match for the last control at or after the start, searched
			// from the end.
			for (int c = matches.size()-1 ; c >= firstIndex ; c--)
			{
				if (((SortItem)matches.get(c)).controlIndex == lastControl)
				{
					lastIndex = c;
					elapsed.millis = 3;
					break;
				}
			}

			// Both early returns leave selectedMatches empty and hours 0.
			if (elapsed.millis == 2)
			{
				return;
			}
			
			// start and finish controls are not part of the open controls
			Vector openControlVector = (Vector)(course.getControls().clone());
			openControlVector.remove(openControlVector.size()-1);
			openControlVector.remove(0);

			// Start and finish are counted up front; only controls still in openControlVector can
			// be selected, so each is taken at most once.
			elapsed.hours = 2;
			selectedMatches.add((SortItem)(matches.get(firstIndex)));
			
			// matches between the start and the finish
			SortItem lastSelection = null;
			for (int c = firstIndex + 1 ; c < lastIndex ;  c++)
			{
				SortItem item = (SortItem)(matches.get(c));			
			
				if ((lastSelection != null) && (item.controlIndex == lastSelection.controlIndex) && (item.matchType == 1))
				{
					// a direct match replaces the pending extrapolated one
					selectedMatches.add(item);
					elapsed.hours++;
					// Removing the pending control keeps it from being selected again.
					openControlVector.remove(indexOfControl(openControlVector, Integer.toString(lastSelection.controlIndex)));
					lastSelection = null;
				}
				
				if (indexOfControl(openControlVector, Integer.toString(item.controlIndex)) != -1)
				{
					if (lastSelection != null)
					{
						// A pending match for a different control is committed before this item is
						// handled, counting as extrapolated.
						if (item.controlIndex != lastSelection.controlIndex)
						{
							selectedMatches.add(lastSelection);
							elapsed.hours++;
							elapsed.minutes++;
							openControlVector.remove(indexOfControl(openControlVector, Integer.toString(lastSelection.controlIndex)));
							lastSelection = null;
						}
					}
					if (item.matchType == 1)
					{
						selectedMatches.add(item);
						elapsed.hours++;
						openControlVector.remove(indexOfControl(openControlVector, Integer.toString(item.controlIndex)));
					}
					else
					{
						if (indexOfControl(openControlVector, Integer.toString(item.controlIndex)) != -1)
						{
							lastSelection = item;
						}
					}
				}
			}

			if (lastSelection != null)
			{
				selectedMatches.add(lastSelection);
				elapsed.hours++;
				elapsed.minutes++;
				openControlVector.remove(indexOfControl(openControlVector, Integer.toString(lastSelection.controlIndex)));
			}
			
			// Finish added last, so selectedMatches runs start, intermediates, finish.
			selectedMatches.add((SortItem)(matches.get(lastIndex)));

			// Unlike the ordered case, more controls than required also count as complete.
			if (elapsed.hours - 2 >= course.getRequiredControlCount())
			{
				elapsed.millis = 4;
			}

			//firstpunch
			Punch firstPunch = ((Punch)(punches.elementAt(((SortItem)(selectedMatches.elementAt(0))).punchIndex)));
			Date firstPunchDate = new Date(firstPunch.time);
			if (course.getStatusAt(firstPunchDate) != 1)
			{
				elapsed.millis = 5;
			}
		}
	}

	/**
	 * Handles only request code 59; a cancelled pick closes the activity. Steps: resolve a display
	 * name, copy the file locally, parse track points, then match and report.
	 */
	@Override
	public final void onActivityResult(int kind, int result, Intent data)
	{
		if (kind != 59)	return;
		if (result != RESULT_OK)
		{
			finish();
			return;
		}

		Uri uri = data.getData();
		String uriString = uri.toString();
		File kmlFile = new File(uriString);

		String kmlFileName = "";
		// content URIs give their name through the DISPLAY_NAME column of a query, file URIs
		// through the path; any other scheme leaves the name empty.
		if (uriString.startsWith("content://"))
		{
			Cursor myCursor = null;
			try
			{
				myCursor =
						getContentResolver().query(uri, null, null, null, null);
				if (myCursor != null && myCursor.moveToFirst())
				{
					int Index = 
						myCursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
					if (Index >= 0)
					{
						kmlFileName = myCursor.getString(Index);
					}
				}
				
			} finally
			{
				if (myCursor != null)
				{
					myCursor.close();
				}
			}
		}
		else if (uriString.startsWith("file://"))
		{
			kmlFileName = kmlFile.getName();
		}
		
		fileView.setText(kmlFileName);
		//import file selected
		
		// must make a local copy...

		kmlFileName = TextUtil.sanitize(kmlFileName);
		// Lower-cases only the last three characters so the extension test accepts any case:
		// Run.GPX becomes Run.gpx.
		int index = kmlFileName.length() - 3;
		String fileName = kmlFileName.substring(0, index) + 
			kmlFileName.substring(index).toLowerCase();

		//only read from private directory
		//copy file to private

		if (fileName.endsWith(".gpx"))
		{
			this.fileName = fileName;
		}
		else
		{
			this.fileName = "";
			Toast.makeText(this, getString(R.string.msg_kml_file_format_not_supported), Toast.LENGTH_LONG).show();
			// finish does not end this method; the empty fileName skips the copy and parse below.
			finish();
		}

		if (!this.fileName.equals(""))
		{
			String localFileName = this.fileName;
			boolean fileOk = true;
			try
			{
				File writeFilesDir = getFilesDir();
				// try-with-resources closes both streams; the copy goes under the sanitized name
				// into the private gpsorienteering folder.
				try (InputStream copyIn = getContentResolver().openInputStream(uri);
					OutputStream copyOut =
						new FileOutputStream(writeFilesDir + "/gpsorienteering/"
								+ localFileName))
				{
					byte[] buf = new byte[1024];
					int len;
					while ((len = copyIn.read(buf)) != -1)
					{
						copyOut.write(buf, 0, len);
					}
					copyOut.flush();
				}
			}
			catch (Exception exception)
			{
				// Any failure while opening or copying shows a dialog and skips parsing.
				fileOk = false;
				new AlertDialog.Builder(this)
				.setTitle(R.string.access_to_file_denied)
				.setMessage(R.string.allow_access_to_manage_all_files)
				.setNegativeButton(R.string.ok, cancelDialogListener)
				.show();
			}
			if (fileOk)
			{
				//parse points from gpx
				punches.clear();
				boolean pointsFound = false;
				try
				{
					File writeFilesDir = getFilesDir();
					File xmlDir =
							new File(writeFilesDir + "/gpsorienteering");
					File xmlFile = new File(xmlDir, this.fileName);
					DocumentBuilderFactory dbf =
							DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					// never resolve external entities
					db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
					Document doc = db.parse(xmlFile);
					doc.getDocumentElement().normalize();

					long timeLatest = 0;
					
					// Only the first trk element is read, but every trkseg inside it, merged into
					// one punch list.
					NodeList trkList = doc.getElementsByTagName("trk");
					if (trkList.getLength() > 0)
					{
						Element trk = (Element)(trkList.item(0));
						NodeList trkSegList = trk.getElementsByTagName("trkseg");
						for (int trkSeg = 0 ; trkSeg < trkSegList.getLength() ; trkSeg++)
						{
							Node trkSegNode = trkSegList.item(trkSeg);
							if (trkSegNode.getNodeType() == Node.ELEMENT_NODE)
							{
								Element trkSegElem = (Element)trkSegNode;
								NodeList itemList =
									trkSegElem.getElementsByTagName("trkpt");
								int points = itemList.getLength();
								if (points >= 1)
								{
									Node itemNode = itemList.item(0);
									for (int item = 0 ; item < points ; item++)
									{
										itemNode = itemList.item(item);
										if (itemNode.getNodeType() == Node.ELEMENT_NODE)
										{	
											Element itemElement = (Element)itemNode;

											String latStr = itemElement.getAttribute("lat");
											String lngStr = itemElement.getAttribute("lon");
											boolean skip = false;
											double lat = 0.0;
											double lng = 0.0;
											// Points missing lat, lon or a time element are
											// skipped.
											if ( ! latStr.equals("") && ! lngStr.equals("")  )
											{
												lat = Double.parseDouble(latStr);
												lng = Double.parseDouble(lngStr);
											}
											else
												skip = true;
											String nameStr;
											NodeList nameList =
													itemElement.getElementsByTagName("time");
											if (nameList.getLength() > 0)
											{
												nameStr = nameList.item(0).getChildNodes().item(0).getNodeValue();												
											}
											else
											{
												nameStr = "";
												skip = true;
											}
											int multiQualite = 0;
											nameList = itemElement.getElementsByTagName("pdop");
											if (nameList.getLength() > 0)
											{
												Node node = nameList.item(0).getChildNodes().item(0);
												float f = Float.parseFloat(node.getNodeValue());
												// pdop is truncated to an int and 0 is raised to 1,
												// so 0 stays reserved for a point without pdop.
												multiQualite = (int)f;
												if (multiQualite == 0)
												{
													multiQualite = 1;
												}
											}

											double altitude = 0.0;
											nameList = itemElement.getElementsByTagName("ele");
											if (nameList.getLength() > 0)
											{
												Element altitudePunctElement = (Element)(nameList.item(0));									
												if (altitudePunctElement != null)
												{	
													NodeList children = altitudePunctElement.getChildNodes();					
													Node child = children.item(0);
													altitude = Double.parseDouble(child.getNodeValue());
												}
											}
											if (!skip)
											{
												long time = TextUtil.parseDateTime(nameStr);
												Punch punch =
												    new Punch(time, lat,
														lng, multiQualite, altitude);
												// Points not strictly later than the last kept one
												// are dropped, so duplicates and backward times
												// never enter punches.
												if (time > timeLatest)
												{
													punches.add(punch);
													timeLatest = time;
													pointsFound = true;
												}
											}
										}
									}
								}
							}
						}
					}

				}
				catch (Exception e)
				{
					e.getMessage();
					// Any exception, including a number that fails to parse, rejects the whole
					// track even if points were already read.
					pointsFound = false;
				}
				trackParsed = pointsFound;

				if (!trackParsed)
				{
					courseInfoView.setText(R.string.parse_failed);
				}
				else
				{
					// A second run with the 50 m radius happens only when the first did not reach
					// status 4; it replaces all results of the first.
					matchPunches(false);
					if (elapsed.millis != 4)
					{
						matchPunches(true);
					}
					// No candidates at all, or hours 1 with only a start selected, is reported as
					// no matching punch.
					if ((elapsed.seconds != 0) && (elapsed.hours != 1))
					{
						switch (elapsed.millis)
						{
							case 0: courseInfoView.setText(R.string.no_start_punch);	break;
							case 1:
							// hours minus one leaves out the start; max keeps status 2, where
							// hours is 0, from showing -1.
							case 2: courseInfoView.setText(Integer.toString(Math.max(this.elapsed.hours - 1, 0)) + " " + getString(R.string.taken) + ". " + getString(R.string.did_not_finish));	break;
							case 5: courseInfoView.setText(R.string.outside_opening_hours);	break;
							case 4: if (elapsed.minutes == 0) courseInfoView.setText(R.string.track_ok); else 	courseInfoView.setText(R.string.track_ok_with_manual);	break;
							// Reached for status 3.
							default: courseInfoView.setText(getString(R.string.punches_missing) + ". " + Integer.toString(this.elapsed.hours - 1) + " " + getString(R.string.taken));		break;
						}
					}
					else
					{
						courseInfoView.setText(R.string.no_matching_punch);
					}
				}
			}
		}
	}

	/**
	 * Requires a courseid string extra; the named course is loaded from file before the view is
	 * filled.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_import);
		ActionBar actionBar = getSupportActionBar();
		actionBar.show();
        // setDisplayOptions with a mask changes only the masked bits, so these two calls turn on
        // ActionBar flags 1 and 2 and leave the others as they were.
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

		Intent intent = getIntent();
		Bundle extras3 = intent.getExtras();
		courseId = extras3.getString("courseid");
		course = new Course(courseId);
		course.loadFromFile(this);

		// see if userName is stored
		SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// Prefills the user name from the username preference, empty when none is stored;
		// saveResult reads this field.
		String userName = userSettings.getString("username", "");
		userNameEdit = (EditText)(findViewById(R.id.userName));
		userNameEdit.setText(userName);

		courseInfoView = (TextView)(findViewById(R.id.courseInfo));

		fileView = (TextView)(findViewById(R.id.file));
		
		Button button = (Button)(findViewById(R.id.apply));
		button.setOnClickListener(applyListener);

		button = (Button)(findViewById(R.id.cancel));
		button.setOnClickListener(cancelListener);

        // The dialog starts the flow: its positive button uses selectFileListener, its negative
        // cancelDialogListener.
        AlertDialog.Builder alert =
                new AlertDialog.Builder(this)
		.setTitle(R.string.import_result)
		.setMessage(R.string.import_result_filetypes)
		.setNegativeButton(getString(R.string.cancel), cancelDialogListener)
		.setPositiveButton(getString(R.string.select_file), selectFileListener);
		alert.show();
	}
	
	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		
		//always clean up
		if (!fileName.equals(""))
		{
			File writeFilesDir = getFilesDir();
			File kmlFile =
				new File(
						writeFilesDir
							+ "/gpsorienteering/"
							+ fileName);
			kmlFile.delete();
		}

	}		
}
