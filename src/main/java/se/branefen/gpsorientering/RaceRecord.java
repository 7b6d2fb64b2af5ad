/*
 * Records one orienteering race as a sequence of GPS track segments plus route controls, and
 * stores it as GPX with extra extension elements. While racing, startNewRace or loadOngoing picks
 * the file and course. addPoint fills the current segment, and pauseTrack or saveRace appends that
 * segment to tracks and rewrites the file. finishRace moves the record into the result directory
 * and registers it with SharingStore. loadResult reads a result file back through parseGpx and
 * groups the segments into legs, one per control after the first. parseGpx reads exactly the
 * element names that writeGpx emits, so a change to one needs the matching change in the other.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.mapimport.GeoPoint;
import app.mapimport.PathUtil;
import app.mapimport.PointPair;
import app.mapimport.PunchLog;
import premium.PremiumStatus;
import util.TextUtil;

/**
 * One instance holds one race: finished segments in tracks, the segment being recorded in
 * currentTrack, and route controls split into controls (paired with a segment flag when parsed)
 * and extraControls.
 */
public final class RaceRecord {
	/**
	 * Length of a track in meters
	 * @param track
	 * @return length in meters
	 */
	final double trackLength(final PunchLog track) {
		double dist = 0;
		
		double lastLat = 0;
		double lastLong = 0;
		for (Punch cp : track.punches) {
			double lat = cp.lat;
			double lon = cp.lon;
			
			// A previous latitude of exactly 0 counts as "no previous point", so the first punch
			// adds no distance. Example: punches at (59.000, 18.0) then (59.001, 18.0) add about
			// 111 m.
			if (lastLat != 0) {
	            float[] result = new float[2];
	            Location.distanceBetween(lastLat,
	            												lastLong,
	            												lat,
	            												lon,
	            												result);
	            // distanceBetween puts the distance in meters in result[0] and the initial bearing
	            // in result[1]; only the distance is summed.
	            dist += result[0];
			}
			
			lastLong = lon;
			lastLat = lat;
		}		
		return dist;
	}

	/**
	 * File that writeGpx rewrites during recording; finishRace repoints it into the result
	 * directory.
	 */
	private File resultFile = null;
	private String fileName = "";
	private String startTime;
	private String resultId = "";
	private String username = "";
	/**
	 * Supplies map, ids, race type, route name and walls to writeGpx; it must be set before any
	 * write, because writeGpx dereferences it without a check.
	 */
	private Course settings = null;
	/**
	 * Finished segments in recording order; pauseTrack, saveRace and parseGpx append to it, and
	 * nothing shown here clears it.
	 */
	private ItemList tracks = new ItemList();
	/**
	 * Segment receiving addPoint calls; startTrack replaces it with an empty one.
	 */
	private PunchLog currentTrack = new PunchLog();
	private boolean aborted = false;

	/**
	 * Flags built while parsing: one extra for the first point of segment 0, then one per unpaused
	 * segment that has points. The count of controls kept in controls is capped by this size.
	 */
	private Vector startPunches = new Vector();
	private Vector controls = new Vector();
	private Vector extraControls = new Vector();
	/**
	 * Sum of per-segment durations computed by parseGpx, in the same units as Punch.time.
	 */
	private long elapsedTime = 0;
	private boolean usedSupport = false;
	/**
	 * When false, saveRace still appends the segment but skips writing the file.
	 */
	private boolean saveEnabled = true;
	private GeoPoint lastPosition = null;
	private String mapName = "";
	private String raceName = "";
	private String trackName = "";
	private String courseSource = "";
	private boolean punchesOnly = false;
	/**
	 * Defaults used when the file lacks the matching element; the limit and penalty values are
	 * read from the file only when racetype is 2.
	 */
	private int raceType = 0;
	private int raceTimeLimit = 45;
	private int penaltyTimeLimit = 3;
	private int penaltyManual = 2;
	private Vector walls = new Vector();
	/**
	 * Built by loadResult, one RouteRecord per control after the first; read through getLeg and
	 * getStatus.
	 */
	Vector legs = new Vector();
	/**
	 * Set by parseGpx on any exception and never cleared; the result of loadOngoing can be checked
	 * through it.
	 */
	private boolean parseFailed = false;
	
	/**
	 * Fills the fields from a GPX file in the layout writeGpx produces. Returns an empty string on
	 * success. On any exception it returns "Failed to open file" plus the exception message and
	 * sets parseFailed. A missing required element (metadata, its time, trk, its name, or a
	 * trkpt's time, pdop or ele) gives a null from item(0) and then an exception. Lists such as
	 * tracks, startPunches and controls are appended to, not cleared first.
	 */
	private String parseGpx(final File file) {
		String errorMsg = "";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			// normalize merges adjacent text nodes, so item(0) of an element's children holds its
			// whole text.
			doc.getDocumentElement().normalize();
			
			Node metadataNode = doc.getElementsByTagName("metadata").item(0);
			if (metadataNode.getNodeType() == Node.ELEMENT_NODE) {
				Element metadataElement = (Element) metadataNode;
				NodeList timeList = metadataElement.getElementsByTagName("time");
				Element line = (Element) timeList.item(0);
				NodeList textTList = line.getChildNodes();
				startTime = textTList.item(0).getNodeValue().trim();
				NodeList metadataExtensions = metadataElement.getElementsByTagName("extensions");
				if (metadataExtensions.getLength() > 0) {
					Node metadataExtensionsNode = metadataExtensions.item(0);
					if (metadataExtensionsNode.getNodeType() == Node.ELEMENT_NODE) {					
						Element extensionsElement = (Element) metadataExtensionsNode;
						NodeList mapIdList = extensionsElement.getElementsByTagName("mapid");
						if (mapIdList.getLength() > 0) {
							line = (Element) mapIdList.item(0);
							textTList = line.getChildNodes();
							if (textTList.getLength() > 0) {
								String mapId = textTList.item(0).getNodeValue();
							}
						}
						NodeList mapList = extensionsElement.getElementsByTagName("map");
						if (mapList.getLength() > 0) {
							line = (Element) mapList.item(0);
							textTList = line.getChildNodes();
							if (textTList.getLength() > 0) {
								mapName = textTList.item(0).getNodeValue();
							}
						}
						NodeList resultIdList = extensionsElement.getElementsByTagName("resultid");
						if (resultIdList.getLength() > 0) {
							line = (Element) resultIdList.item(0);
							textTList = line.getChildNodes();
							if (textTList.getLength() > 0) {
								resultId = textTList.item(0).getNodeValue();
							}
						}
						// courseid, coursesource and id_at_coursesource are searched across the
						// whole document, not only inside these extensions; the first match in
						// document order wins.
						NodeList courseIdList = doc.getElementsByTagName("courseid");
						if (courseIdList.getLength() > 0) {
							line = (Element) courseIdList.item(0);
							textTList = line.getChildNodes();
							if (textTList.getLength() > 0) {
								raceName = textTList.item(0).getNodeValue();
							} 
						}
						NodeList raceTypeList = extensionsElement.getElementsByTagName("racetype");
						if (raceTypeList.getLength() > 0) {
							line = (Element) raceTypeList.item(0);
							textTList = line.getChildNodes();
							if (textTList.getLength() > 0) {
								raceType  = Integer.parseInt(textTList.item(0).getNodeValue());
							}
						}						
						// Only race type 2 files carry the time limit and the two penalty values;
						// for other types the defaults above stay.
						if (raceType == 2) {
							NodeList raceTimeLimitList = doc.getElementsByTagName("racetimelimit");
							if (raceTimeLimitList.getLength() > 0) {
								line = (Element) raceTimeLimitList.item(0);
								textTList = line.getChildNodes();
								if (textTList.getLength() > 0) {
									raceTimeLimit  = Integer.parseInt(textTList.item(0).getNodeValue().trim());
								}
							}
							NodeList racePenaltyTimeLimitList = doc.getElementsByTagName("racepenalty_timelimit");
							if (racePenaltyTimeLimitList.getLength() > 0) {
								line = (Element) racePenaltyTimeLimitList.item(0);
								textTList = line.getChildNodes();
								if (textTList.getLength() > 0) {
									penaltyTimeLimit  = Integer.parseInt(textTList.item(0).getNodeValue().trim());
								}
							}
							NodeList racePenaltyManualList = doc.getElementsByTagName("racepenalty_manual");
							if (racePenaltyManualList.getLength() > 0) {
								line = (Element) racePenaltyManualList.item(0);
								textTList = line.getChildNodes();
								if (textTList.getLength() > 0) {
									penaltyManual  = Integer.parseInt(textTList.item(0).getNodeValue().trim());
								}
							}
						}
						if (raceType == 3) {
							NodeList requiredNoCpList = doc.getElementsByTagName("required_nb_cp");
							if (requiredNoCpList.getLength() > 0
									&& requiredNoCpList.item(0).getChildNodes().getLength() > 0) {
								int reqNoCp  = Integer.parseInt(textTList.item(0).getNodeValue().trim());
							}
						} 
						// Reset before reading, so a value left from an earlier parse on this
						// instance does not carry over when the element is absent.
						punchesOnly = false;
						NodeList punchesOnlyList = extensionsElement.getElementsByTagName("punches_only");
						if (punchesOnlyList.getLength() > 0) {
							line = (Element) punchesOnlyList.item(0);
							textTList = line.getChildNodes();
							if (textTList.getLength() > 0) {
								punchesOnly  = textTList.item(0).getNodeValue().equals("true");
							}
						}
						NodeList courseSourceList = doc.getElementsByTagName("coursesource");
						if (courseSourceList.getLength() > 0) {
							line = (Element) courseSourceList.item(0);
							textTList = line.getChildNodes();
							if (textTList.getLength() > 0) {
								courseSource = textTList.item(0).getNodeValue().trim();
							} 
						}
						NodeList idAtCourseSourceList = doc.getElementsByTagName("id_at_coursesource");
						if (idAtCourseSourceList.getLength() > 0) {
							line = (Element) idAtCourseSourceList.item(0);
							textTList = line.getChildNodes();
							if (textTList.getLength() > 0) {
								String  idAtCourseSource = textTList.item(0).getNodeValue().trim();
							} 
						}
					}
				}
			}
			// Searched over the whole document, so resultid is also found when metadata has no
			// extensions block.
			NodeList resultIdList = doc.getElementsByTagName("resultid");
			if (resultIdList.getLength() > 0) {
				Element line = (Element) resultIdList.item(0);
				NodeList textTList = line.getChildNodes();
				if (textTList.getLength() > 0) {
					resultId = textTList.item(0).getNodeValue();
				}
			}			
			// The first trk holds every segment; its absence makes the cast and lookups below
			// throw, which reports a parse failure.
			Node tripNode = doc.getElementsByTagName("trk").item(0);
			if (tripNode.getNodeType() == Node.ELEMENT_NODE) {
				Element tripElement = (Element) tripNode;
				// getElementsByTagName searches all descendants; writeGpx writes trk's name before
				// any trkseg, and trkpt elements carry no name, so item(0) is the track name.
				NodeList nameList = tripElement.getElementsByTagName("name");
				Element line = (Element) nameList.item(0);
				NodeList textNameList = line.getChildNodes();
				trackName = textNameList.item(0).getNodeValue().trim();
			}
			NodeList trkExtensions = ((Element) tripNode).getElementsByTagName("extensions");
			if (trkExtensions.getLength() > 0) {
				Node trkExtensionsNode = trkExtensions.item(0);
				if (trkExtensionsNode.getNodeType() == Node.ELEMENT_NODE) {					
					Element extensionsElement = (Element) trkExtensionsNode;
					NodeList usernameList = extensionsElement.getElementsByTagName("username");
					if (usernameList.getLength() > 0) {
						Element usernameElement = (Element) usernameList.item(0);
						Node usernameNode = usernameElement.getChildNodes().item(0);
						username = usernameNode.getNodeValue();
					}
				}
			}
			
			// timePos1 carries across segments. For example (in seconds): an unpaused segment from
			// 0 to 300 gives 300 and leaves timePos1 at 300. A following paused segment ending at
			// 360 gives 60, then timePos1 is zeroed. A segment from 480 to 600 starts a fresh base
			// and gives 120, for a total of 480. The gap from 360 to 480 after a pause is not
			// counted.
			elapsedTime = 0;
			NodeList segs = ((Element) tripNode).getElementsByTagName("trkseg");
			long timePos1 = 0;
			long finalTime = 0;
			for (int i = 0; i < segs.getLength(); i++) {
				Node segNode = segs.item(i);
				if (segNode.getNodeType() == Node.ELEMENT_NODE) {
					boolean gpsLost = false;
					boolean started = false;
					boolean finished = false;
					boolean wallHit = false;
					Element segElement = (Element) segNode;
					// Each flag comes from the first matching element of the segment's extensions
					// and is true only for the exact text "true".
					NodeList segExtensions = segElement.getElementsByTagName("extensions");
					if (segExtensions.getLength() > 0) {
						Node segExtensionsNode = segExtensions.item(0);
						if (segExtensionsNode.getNodeType() == Node.ELEMENT_NODE) {					
							Element extensionsElement = (Element) segExtensionsNode;
							NodeList manualPunchList = extensionsElement.getElementsByTagName("manual_punch");
							if (manualPunchList.getLength() > 0) {
								Element manualPunchElement = (Element) manualPunchList.item(0);
								Node manualPunchNode = manualPunchElement.getChildNodes().item(0);
								started = manualPunchNode.getNodeValue().equals("true");
							}
							NodeList forcedPunchList = extensionsElement.getElementsByTagName("forced_punch");
							if (forcedPunchList.getLength() > 0) {
								Element forcedPunchElement = (Element) forcedPunchList.item(0);
								Node forcedPunchNode = forcedPunchElement.getChildNodes().item(0);
								finished = forcedPunchNode.getNodeValue().equals("true");
							}
							NodeList forcedResumeList = extensionsElement.getElementsByTagName("forced_resume");
							if (forcedResumeList.getLength() > 0) {
								Element forcedResumeElement = (Element) forcedResumeList.item(0);
								Node forcedResumeNode = forcedResumeElement.getChildNodes().item(0);
								wallHit = forcedResumeNode.getNodeValue().equals("true");
							}
							NodeList pausedList = extensionsElement.getElementsByTagName("paused");
							if (pausedList.getLength() > 0) {
								Element pausedElement = (Element) pausedList.item(0);
								Node pausedNode = pausedElement.getChildNodes().item(0);
								gpsLost = pausedNode.getNodeValue().equals("true");
							}
						}
					}

					NodeList traceList = segElement.getElementsByTagName("trkpt");
					int traceListLength = traceList.getLength();
					// A segment without trkpt is skipped entirely: no PunchLog and no flag, so it
					// does not shift control pairing.
					if (traceListLength < 1)
						continue;

					PunchLog localTrack = new PunchLog();
					localTrack.started = started;
					localTrack.finished = finished;
					localTrack.gpsLost = gpsLost;
					localTrack.wallHit = wallHit;
					// Reset per segment, so a segment whose trkpt nodes are all non-elements adds
					// 0 to elapsedTime.
					finalTime = 0;

					for (int j = 0; j < traceListLength; j++) {
						Node trkpNode = traceList.item(j);
						if (trkpNode.getNodeType() == Node.ELEMENT_NODE) {
							Element trkpElement = (Element) trkpNode;
							String latitude = trkpElement.getAttribute("lat");
							String longitude = trkpElement.getAttribute("lon");

							double lat = Double.parseDouble(latitude);
							double lon = Double.parseDouble(longitude);
							Element line = (Element) trkpElement.getElementsByTagName("time").item(0);
							NodeList textTList = line.getChildNodes();
							long time = TextUtil.parseDateTime(textTList
									.item(0).getNodeValue());
							line = (Element) trkpElement.getElementsByTagName("pdop").item(0);
							textTList = line.getChildNodes();
							int pdop = Integer.parseInt(textTList
									.item(0).getNodeValue());
							line = (Element) trkpElement.getElementsByTagName("ele").item(0);
							textTList = line.getChildNodes();
							double elevation = Double.parseDouble(textTList
									.item(0).getNodeValue());
							localTrack.addPunch(new Punch(time, lat, lon, pdop, elevation));
							// timePos1 is 0 at the very first point and again after a paused
							// segment. The extra Flags(false, false) is added only in the first
							// case, inside segment 0, and it pairs with the first rtept.
							if (timePos1 == 0) {
								if (i == 0) {
									startPunches.add(new Flags(false, false));
								}
								timePos1 = time;
							}
							// At a segment's last point its duration is measured from timePos1,
							// and the base moves to this point, or to 0 after a paused segment so
							// the next segment starts its own base.
							if (j + 1 == traceListLength) {
								finalTime = time - timePos1;
								if (gpsLost) // Don't count time
									time = 0;
								// Overwritten at each segment's end, so after parsing it holds the
								// last point of the last segment with points.
								lastPosition = new GeoPoint(lat, lon);
								timePos1 = time;
							}
						}
					}

					elapsedTime += finalTime;
					tracks.addItem(localTrack);
					// Paused segments get no flag, so flags count the start entry plus the
					// unpaused segments.
					if (!gpsLost) {
						Flags flg = new Flags(started, finished);
						startPunches.add(flg);
					}
				}
			}

			NodeList controlList = doc.getElementsByTagName("rtept");			
			int nbr = 0;
			for (int i = 0; i < controlList.getLength(); i++) {
				Node ctrlNode = controlList.item(i);
				// 1000.0 is the angle kept when a gatecontrol element carries no angle.
				double angle = 1000.0;
				if (ctrlNode.getNodeType() == Node.ELEMENT_NODE) {
					Element controlElement = (Element) ctrlNode;
					String latitude = controlElement.getAttribute("lat");
					String longitude = controlElement.getAttribute("lon");
					double lat = Double.parseDouble(latitude);
					double lon = Double.parseDouble(longitude);					
					String title = ((Element) controlElement.getElementsByTagName("name").item(0)).getChildNodes().item(0).getNodeValue();
					String code = ((Element) controlElement.getElementsByTagName("type").item(0)).getChildNodes().item(0).getNodeValue();
					
					// -100000 marks "no ele element"; writeGpx omits ele for that exact value.
					int offset = -100000;
					NodeList root = controlElement.getElementsByTagName("ele");
					if (root.getLength() > 0) {
						Element line = (Element) root.item(0);
						if (line != null) {
							Node valueNode = line.getChildNodes().item(0);
							String value = valueNode.getNodeValue();
							// The cast truncates toward zero, so "12.7" becomes 12 and "-3.9"
							// becomes -3.
							offset = (int) Double.parseDouble(value);
						}
					}
										
					// Only kind "gatecontrol" marks a control as primary (kind 1 with the parsed
					// angle as scale); any other kind text leaves it plain.
					boolean primary = false;
					NodeList gateList = controlElement.getElementsByTagName("kind");
					if (gateList.getLength() > 0) {
						Element gatecontrolElement = (Element) gateList.item(0);
						if (gatecontrolElement.getChildNodes().item(0).getNodeValue().equals("gatecontrol")) {
							primary = true;
							NodeList angleList = controlElement.getElementsByTagName("angle");
							if (angleList.getLength() > 0) {
								Element line = (Element) angleList.item(0);
								Node fobj = line.getChildNodes().item(0);
								String value = fobj.getNodeValue();
								angle = Double.parseDouble(value);
							}
						}
					}
					String label = "";		 
					NodeList labelList = controlElement.getElementsByTagName("controlcode");
					if (labelList.getLength() > 0) {
						Element line = (Element) labelList.item(0);
						Node fobj = line.getChildNodes().item(0);
						label = fobj.getNodeValue();
					}	
					int value = 0; 
					NodeList valueList = controlElement.getElementsByTagName("value");
					if (valueList.getLength() > 0) {
						Element line = (Element) valueList.item(0);
						Node fobj = line.getChildNodes().item(0);
						String valueStr = fobj.getNodeValue();
						value = Integer.parseInt(valueStr);
					}	
					ControlMarker cp1 = new ControlMarker(title, code, lat, lon);
					if (primary) {
						cp1.setKind(1);
						cp1.setScale(angle);
					}
					cp1.setSequence(value);
					cp1.setLabel(label);
					cp1.setOffset(offset);					
					// Controls are paired with flags in file order. Example: 3 flags and 5 rtept
					// elements put the first 3 into controls with flags 0 to 2, and the last 2
					// into extraControls.
					if (controls.size() < startPunches.size()) {
						cp1.setListener((Flags) startPunches.get(nbr));
						controls.add(cp1);
						nbr++;
					} else {
						extraControls.add(cp1);
					}
				}
			}
			
			// Either element set to "true" turns usedSupport on; neither one turns it off.
			NodeList supportList = doc.getElementsByTagName("orienteering_support");
			if (supportList.getLength() > 0) {
				Element line = (Element) supportList.item(0);
				NodeList textSupportList = line.getChildNodes();
				if (textSupportList.getLength() > 0 && textSupportList.item(0).getNodeValue().equals("true")) {
					usedSupport = true;
				}
			}
			NodeList usedSupportList = doc.getElementsByTagName("used_support");
			if (usedSupportList.getLength() > 0) {
				Element line = (Element) usedSupportList.item(0);
				NodeList textUsedSupportList = line.getChildNodes();
				if (textUsedSupportList.getLength() > 0 && textUsedSupportList.item(0).getNodeValue().equals("true")) {
					usedSupport = true;
				}
			}
			// Only sets aborted; a file without the element leaves the current value unchanged.
			NodeList abortedList = doc.getElementsByTagName("aborted");
			if (abortedList.getLength() > 0) {
				Element line = (Element) abortedList.item(0);
				NodeList textAbortedList = line.getChildNodes();
				if (textAbortedList.getLength() > 0 && textAbortedList.item(0).getNodeValue().equals("true")) {
					aborted = true;
				}
			}
			
			String eleProfile = "";
			float eleDist = 0f;
			NodeList distList = doc.getElementsByTagName("ele_dist");
			// When ele_dist is present, ele_profile must be present too; otherwise the null
			// element throws and the whole parse reports failure.
			if (distList.getLength() > 0) {
				Element line = (Element) distList.item(0);
				NodeList textdistNameList = line.getChildNodes();
				eleDist = Float.parseFloat(textdistNameList.item(0).getNodeValue().trim());
				Node profileNode = doc.getElementsByTagName("ele_profile").item(0);
				Element profileElement = (Element) profileNode;
				eleProfile = profileElement.getChildNodes().item(0).getNodeValue().trim();
			}
			
			// Only the first maze is read; its walls replace the current list. lats/lons give the
			// start point and late/lone the end point, matching the attributes writeGpx writes.
			NodeList maze = doc.getElementsByTagName("maze");
			if (maze.getLength() > 0) {
				walls.clear();
				NodeList wallList = ((Element) maze.item(0)).getElementsByTagName("wall");
				for (int i = 0; i < wallList.getLength(); i++) {
					Node wallNode = wallList.item(i);
					if (wallNode.getNodeType() == Node.ELEMENT_NODE) {
						Element wallElement = (Element) wallNode;
						String latitudeStart = wallElement.getAttribute("lats");
						String longitudeStart = wallElement.getAttribute("lons");
						String latitudeEnd = wallElement.getAttribute("late");
						String longitudeEnd = wallElement.getAttribute("lone");
						double latStart = Double.parseDouble(latitudeStart);
						double lonStart = Double.parseDouble(longitudeStart);
						double latEnd = Double.parseDouble(latitudeEnd);
						double lonEnd = Double.parseDouble(longitudeEnd);
						PointPair pp = new PointPair(new GeoPoint(latStart, lonStart), new GeoPoint(latEnd, lonEnd));
						walls.add(pp);
					}
				}
			}
		} catch (Exception e) {
			errorMsg = "Failed to open file" + " " + e.getMessage();
			parseFailed = true;
		}
		return errorMsg;
	}
	
	/**
	 * Writes the record as GPX. With full 0, every point is written. With full 1, points are
	 * thinned to about 2000 in total. With full 2, only the first and last point of each segment
	 * are written, plus punches_only. Controls, walls and the profile come from the fields or from
	 * settings, which must be non-null. If no trkpt is written, the file is deleted at the end.
	 */
	private void writeGpx(final File outFile, final int full) {
		XmlWriter writer = new XmlWriter(outFile);
		writer
				.startElementWithAttribute(
						"gpx",
						"xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"GPS_Orienteering\" "
								+ "version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
								+ "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 "
								+ "http://www.topografix.com/GPX/1/1/gpx.xsd\"");

		writer.startElement("metadata");
		writer.writeElement("text", "GpsOrientering");
		writer.writeElement("time", startTime);
		writer.startElement("extensions");
		if (full == 2) {
			writer.writeElement("punches_only", "true");
		}
		if (!settings.getMap().equals("")) {
			writer.writeElement("map", settings.getMap());
		}
		if (!settings.getMapId().equals("")) {
			writer.writeElement("mapid", settings.getMapId());
		}
		if (!settings.getCourseId().equals("")) {
			writer.writeElement("courseid", settings.getCourseId());
		}
		// racetype is always written; the elements tied to types 2 and 3 follow it, mirroring what
		// parseGpx reads.
		writer.writeElement("racetype", Integer.toString(settings.getRaceType()));
		if (settings.getRaceType() == 2) {
			writer.writeElement("racetimelimit", Integer.toString(settings.getRaceTimeLimit()));
			writer.writeElement("racepenalty_timelimit", Integer.toString(settings.getPenaltyTimeLimit()));
			writer.writeElement("racepenalty_manual", Integer.toString(settings.getPenaltyManual()));
		}
		if (settings.getRaceType() == 3) {
			writer.writeElement("required_nb_cp", Integer.toString(settings.getRequiredNbCp()));
		}
		if (!resultId.equals("")) {
			writer.writeElement("resultid", resultId);
		}
		// coursesource and id_at_coursesource are written together, keyed on coursesource alone.
		if (!settings.getCourseSource().equals("")) {
			writer.writeElement("coursesource", settings.getCourseSource());
			writer.writeElement("id_at_coursesource", settings.getIdAtCourseSource());
		}
		// Closes extensions and then metadata.
		writer.endElement();
		writer.endElement();

		int thinOut = 1;
		if (full == 1) {
			int totalLength = 0;
			for(Object o : tracks.getItems()) {
				PunchLog t = (PunchLog)o;
				totalLength += t.punches.size();
			}
			// The division is an integer division. Example: 4500 points give 4500/2000+1 = 3, so
			// every third point is kept plus each segment's last one. 1999 points give 1, so every
			// point is kept.
			thinOut = totalLength / 2000 + 1;
		}
		writer.startElement("trk");

		if (!username.equals("")) {
			writer.startElement("extensions");
			writer.writeElement("username", username);
			writer.endElement();
		}
		writer.writeElement("name", settings.getRteName());

		// The decimal separator and minus sign are fixed so elevations parse back with
		// Double.parseDouble in any default locale. "#.#" keeps at most one decimal, so 12.34 is
		// written as "12.3".
		DecimalFormat format = new DecimalFormat("#.#");
		DecimalFormatSymbols formatSymbols = format.getDecimalFormatSymbols();
		formatSymbols.setDecimalSeparator('.');
		formatSymbols.setMinusSign('-');
		format.setDecimalFormatSymbols(formatSymbols);
		
		// Set to 1 whenever any trkpt is written; if it stays 0, the file is deleted after
		// closing.
		int lost = 0;
		for(Object o : tracks.getItems()) {
			PunchLog t = (PunchLog)o;
			writer.startElement("trkseg");

			if (full == 2) {
				// firstElement and lastElement throw on an empty Vector, so in this mode every
				// segment must hold at least one punch. A one-point segment is written twice.
				Punch cp = t.punches.firstElement();
				String lon = Double.toString(cp.lon);
				String lat = Double.toString(cp.lat);
				String ele = format.format(cp.elevation);
				String startSpecialTime = TextUtil.formatDateTime(new Date(cp.time));
				writer.startElementWithAttribute("trkpt", "lon=\"" + lon
						+ "\" lat=\"" + lat + "\"");
				writer.writeElement("ele", ele);
				writer.writeElement("time", startSpecialTime);
				writer.writeElement("pdop", Integer.toString(cp.pdop));
				lost = 1;
				writer.endElement();

				cp = t.punches.lastElement();
				lon = Double.toString(cp.lon);
				lat = Double.toString(cp.lat);
				ele = format.format(cp.elevation);
				startSpecialTime = TextUtil.formatDateTime(new Date(cp.time));
				writer.startElementWithAttribute("trkpt", "lon=\"" + lon
						+ "\" lat=\"" + lat + "\"");
				writer.writeElement("ele", ele);
				writer.writeElement("time", startSpecialTime);
				writer.writeElement("pdop", Integer.toString(cp.pdop));
				lost = 1;
				writer.endElement();
			} else {
				int cnt = 0;
				for (Punch cp: t.punches) {
					// Keeps the points where the counter wraps to 0 plus the last point. With
					// thinOut 3, indices 0, 3, 6 and so on are kept, plus the final one.
					if (cnt == 0 || cp == t.punches.lastElement()) {
						String lon = Double.toString(cp.lon);
						String lat = Double.toString(cp.lat);
						String ele = format.format(cp.elevation);
						String startSpecialTime = TextUtil.formatDateTime(new Date(cp.time));
						writer.startElementWithAttribute("trkpt", "lon=\"" + lon
								+ "\" lat=\"" + lat + "\"");
						writer.writeElement("ele", ele);
						writer.writeElement("time", startSpecialTime);
						writer.writeElement("pdop", Integer.toString(cp.pdop));
						lost = 1;
						writer.endElement();
					}
					// The counter restarts at 0 for each segment, so every segment's first point
					// is kept.
					cnt = (cnt + 1) % thinOut;
				}
			}
			
			// For an aborted race, the last segment is written without paused, so parseGpx gives
			// it a flag and counts it as unpaused.
			boolean forcedPause = t.gpsLost;
			if (t.equals(tracks.getItems().lastElement())) {
				if (aborted) {
					forcedPause = false;
				}
			} 
			// finished is written only together with started, so a segment that is finished but
			// not started reloads with finished false.
			if (t.started || forcedPause || t.wallHit) {
				writer.startElement("extensions");
				if (t.wallHit) {
					writer.writeElement("forced_resume", "true");
				}
				if (t.started) {
					writer.writeElement("manual_punch", "true");
					if (t.finished) {
						writer.writeElement("forced_punch", "true");
					}
				}
				if (forcedPause) {
					writer.writeElement("paused", "true");
				}
				writer.endElement();
			}
			writer.endElement();
		}
		writer.endElement();

		writer.startElement("rte");
		writer.writeElement("name", settings.getRteName());
		
		for (Iterator it = controls.iterator(); it.hasNext();) {
			ControlMarker item = (ControlMarker) it.next();
			// posY is written as lon and posX as lat.
			String lon = Double.toString(item.posY);
			String lat = Double.toString(item.posX);
			writer.startElementWithAttribute("rtept", "lon=\"" + lon
					+ "\" lat=\"" + lat + "\"");

			writer.writeElement("name", item.title);
			writer.writeElement("type", item.code);
			// A single flag tracks whether an extensions element is open, so each rtept gets at
			// most one extensions element, closed once below.
			boolean extensionsOpen = false;
			if (item.offset != -100000) {
				String alt = Integer.toString(item.offset);
				writer.writeElement("ele", alt);
			}
			if (!item.label.equals("")) {
				writer.startElement("extensions");
				String alt = item.label;
				writer.writeElement("controlcode", alt);
				extensionsOpen = true;
			}
			if (item.isPrimary()) {
				if (!extensionsOpen) {
					writer.startElement("extensions");
				}
				writer.writeElement("kind", "gatecontrol");
				String alt = Double.toString(item.scale);
				writer.writeElement("angle", alt);
				extensionsOpen = true;
			}
			// For race type 2, markers whose code is not "Control" have sequence set to 0 on the
			// marker object itself, which also changes what getTotalValue sums afterwards.
			if (settings.getRaceType() == 2) {
				if (!extensionsOpen) {
					writer.startElement("extensions");
				}
				if (!item.code.equals("Control")) {
					item.sequence = 0;
				}
				writer.writeElement("value", Integer.toString(item.sequence));
				extensionsOpen = true;
			}
			if (extensionsOpen) {
				writer.endElement();
			}
			writer.endElement();
		}

		// extraControls are written after controls, so on reload the paired controls come first in
		// the order used for flag pairing.
		for (Iterator it = extraControls.iterator(); it.hasNext();) {
			ControlMarker item = (ControlMarker) it.next();
			String lon = Double.toString(item.posY);
			String lat = Double.toString(item.posX);
			writer.startElementWithAttribute("rtept", "lon=\"" + lon
					+ "\" lat=\"" + lat + "\"");

			writer.writeElement("name", item.title);
			writer.writeElement("type", item.code);
			boolean extensionOpen = false;
			if (item.offset != -100000) {
				String alt = Integer.toString(item.offset);
				writer.writeElement("ele", alt);
			}
			if (!item.label.equals("")) {
				writer.startElement("extensions");
				String alt = item.label;
				writer.writeElement("controlcode", alt);
				extensionOpen = true;
			}
			if (item.isPrimary()) {
				if (!extensionOpen) {
					writer.startElement("extensions");
				}
				writer.writeElement("kind", "gatecontrol");
				String alt = Double.toString(item.scale);
				writer.writeElement("angle", alt);
				extensionOpen = true;
			}
			if (settings.getRaceType() == 2) {
				if (!extensionOpen) {
					writer.startElement("extensions");
				}
				if (!item.code.equals("Control")) {
					item.sequence = 0;
				}
				writer.writeElement("value", Integer.toString(item.sequence));
				extensionOpen = true;
			}
			if (extensionOpen) {
				writer.endElement();
			}
			writer.endElement();
		}
		// Route extensions come from settings, not from the walls field filled by parseGpx.
		if (!settings.getElevationProfile().equals("") || settings.getWalls().size() > 0) {
			writer.startElement("extensions");						
			if (!settings.getElevationProfile().equals("")) {
				String alt = Float.toString(settings.getElevationDistance());
				writer.writeElement("ele_dist", alt);
				writer.writeElement("ele_profile", settings.getElevationProfile());
			}
			if (settings.getWalls().size() > 0) {
				writer.startElement("maze");
				for (Iterator it = settings.getWalls().iterator(); it.hasNext();) {		
					PointPair item = (PointPair) it.next();
					String points = "lons=\"" + item.getFirst().longitude + "\"" +
					" lats=\"" + item.getFirst().latitude + "\"" +
					" lone=\"" + item.getSecond().longitude + "\"" +
					" late=\"" + item.getSecond().latitude + "\"";
					writer.startElementWithAttribute("wall", points);
					writer.endElement(); 
				}
				writer.endElement(); 
			}
			writer.endElement(); 
		}
		// Closes rte; the race-level extensions follow as a direct child of gpx. parseGpx finds
		// aborted and used_support anywhere in the document.
		writer.endElement();
		if (aborted || usedSupport) {
			writer.startElement("extensions");
			if (aborted) {
				writer.writeElement("aborted", "true");
			}
			if (usedSupport) {
				writer.writeElement("used_support", "true");
			}
			writer.endElement();
		}
		
		writer.endElement();

		writer.close();
		if (lost == 0) {
			outFile.delete();
		}
	}

	public final long getRaceStart() {
		// Returns the time of the first punch of the first segment; this throws if there are no
		// segments or the first one is empty.
		PunchLog first = (PunchLog)tracks.items.elementAt(0);
		Punch firstPoint = first.punches.elementAt(0);
		return firstPoint.time;
	}

	public final void startTrack() {
		// Points in the previous currentTrack that were never passed to pauseTrack or saveRace are
		// dropped.
		currentTrack = new PunchLog();
	}
	
	public final void markForcedResume() {
		currentTrack.wallHit = true;
	}
	
	/**
	 * Prepares the file under the app's files directory, in a folder named after the course id,
	 * creating the folders when missing. Nothing is written until pauseTrack or saveRace.
	 */
	public final void startNewRace(final Context context,
							final String fileName,
							final Course settings,
							final Date time,
							final String resultId,
							final String username,
							final boolean usedSupport) {
		File filesDir = context.getFilesDir();
		File rootPath = new File(filesDir + "/gpsorienteering/ongoing_races/" + settings.getCourseId());
		if (!rootPath.exists()) {
			rootPath.mkdirs();
		}
		this.fileName = fileName;	
		resultFile = new File(rootPath, this.fileName);
		this.settings = settings;
		startTime = TextUtil.formatDateTime(time);
		this.resultId = resultId;
		this.username = username;
		this.usedSupport = usedSupport;
	}

	/**
	 * The file name comes from PremiumStatus.ongoingFileName. The parse message is discarded, so
	 * callers check hasParseFailed.
	 */
	public final void loadOngoing(final Context context,
										final Course course) {
		settings = course;
		File filesDir = context.getFilesDir();
		File rootPath = new File(filesDir + "/gpsorienteering/ongoing_races/" + settings.getCourseId());
		fileName = PremiumStatus.ongoingFileName(context, settings.getCourseId());
		resultFile = new File(rootPath, fileName);
		parseGpx(resultFile);
	}

	public final boolean isAborted() {
		return aborted;
	}
	
	/**
	 * Marks the segment paused, appends it, and rewrites the whole file with every point.
	 * currentTrack is not replaced, so startTrack must be called before further addPoint calls;
	 * otherwise the new points go into the segment already stored in tracks.
	 */
	public final void pauseTrack() {
		currentTrack.gpsLost = true;
		tracks.addItem(currentTrack);
		writeGpx(resultFile, 0);
	}
	
	/**
	 * Replaces settings with the given course and writes the first and last point of each segment
	 * (mode 2).
	 */
	public final void writePunchFile(final File outFile, final Course course) {
		settings = course;
		writeGpx(outFile, 2);
	}

	public final Vector getControls() {
		return controls;
	}

	public final Vector getExtraControls() {
		return extraControls;
	}

	/**
	 * The Vectors are stored as given and are not copied.
	 */
	public final void setControls(final Vector v1, final Vector v2) {
		controls = v1;
		extraControls = v2;
	}

	public final void disableSave() {
		saveEnabled = false;
	}
	
	public final void markSupportUsed() {
		usedSupport = true;
	}

	/**
	 * Flags the segment, appends it and takes the caller's control lists. Unless disableSave was
	 * called, the file is rewritten in thinned mode 1. The same currentTrack rule as in pauseTrack
	 * applies.
	 */
	public final void saveRace(final boolean started,
								final boolean finished,
								final Vector controls,
								final Vector extraControls) {
		currentTrack.started = started;
		currentTrack.finished = finished;
		tracks.addItem(currentTrack);
		this.controls = controls;
		this.extraControls = extraControls;
		if (saveEnabled) {
			writeGpx(resultFile, 1);
		}
	}

	public final void addPoint(final Punch ct) {
		currentTrack.punches.add(ct);
	}

	/**
	 * Walks backwards so removals do not shift entries not yet visited. Every punch whose time is
	 * greater than timeDiff is removed. Example: times 1000, 2000 and 3000 with timeDiff 2000 keep
	 * 1000 and 2000.
	 */
	public final void insertTime(final long timeDiff) {
		for (int i = currentTrack.punches.size() - 1; i >= 0; i--) {
			Punch cp = currentTrack.punches.elementAt(i);
			if (cp.time > timeDiff) {
				currentTrack.punches.remove(cp);
			}
		}
	}
	
	public final String getMapName() {
		return mapName;
	}
	
	public final String getRaceName() {
		return raceName;
	}
	
	public final String getTrackName() {
		return trackName;
	}
	
	public final String getCourseSource() {
		return courseSource;
	}
	
	public final boolean isPunchesOnly() {
		return punchesOnly;
	}

	public final int getRaceType() {
		return raceType;
	}
	
	public final int getRaceTimeLimit() {
		return raceTimeLimit;
	}
	
	public final int getPenaltyTimeLimit() {
		return penaltyTimeLimit;
	}

	public final int getPenaltyManual() {
		return penaltyManual;
	}

	public final Vector getWalls() {
		return walls;
	}
	
	/**
	 * Deletes the ongoing file and writes the record under the same name into the result directory
	 * (mode 1), which needs settings to be set. It then adds an entry to SharingStore keyed by
	 * resultId, with the name minus its extension and the race name, and saves the store.
	 */
	public final void finishRace(final Context context,
												final String raceName,
												final boolean aborted,
												final Vector controls,
												final Vector extraControls) {
		this.aborted  = aborted;
		this.controls = controls;
		this.extraControls = extraControls;
		this.raceName = raceName;
		if (resultFile != null && resultFile.exists()) {
			resultFile.delete();
		}
		File filesDir = context.getFilesDir();
		File resultPath = new File(PathUtil.joinPath(filesDir,
							 										"/gpsorienteering/result"));
		resultFile = new File(resultPath, fileName);
		writeGpx(resultFile, 1);
		SharingStore sharingStore = new SharingStore(context);
		sharingStore.addPrivateItem(12, resultId,
						TextUtil.removeExtension(fileName), this.raceName);
		sharingStore.save(context);
	}

	/**
	 * Writes every point of every segment with no thinning and no route or race extensions. The
	 * name comes from trackName, so this works after loadResult without a Course.
	 */
	public final void exportPlainGpx(final File out) {
		XmlWriter writer = new XmlWriter(out);
		writer
				.startElementWithAttribute(
						"gpx",
						"xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"GPS_Orienteering\" "
								+ "version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
								+ "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 "
								+ "http://www.topografix.com/GPX/1/1/gpx.xsd\"");

		writer.startElement("metadata");
		writer.writeElement("text", "GpsOrientering");
		writer.writeElement("time", startTime);
		writer.endElement();

		writer.startElement("trk");

		if (!username.equals("")) {
			writer.startElement("extensions");
			writer.writeElement("username", username);
			writer.endElement();
		}
		writer.writeElement("name", trackName);

		for(Object o : tracks.getItems()) {
			PunchLog t = (PunchLog)o;
			writer.startElement("trkseg");

			DecimalFormat format = new DecimalFormat("#.#");
			DecimalFormatSymbols formatSymbols = format.getDecimalFormatSymbols();
			formatSymbols.setDecimalSeparator('.');
			formatSymbols.setMinusSign('-');
			format.setDecimalFormatSymbols(formatSymbols);

			for (Punch cp: t.punches) {
				String lon = Double.toString(cp.lon);
				String lat = Double.toString(cp.lat);
				String ele = format.format(cp.elevation);
				String startSpecialTime = TextUtil.formatDateTime(new Date(cp.time));
				writer.startElementWithAttribute("trkpt", "lon=\"" + lon
						+ "\" lat=\"" + lat + "\"");
				writer.writeElement("ele", ele);
				writer.writeElement("time", startSpecialTime);
				writer.writeElement("pdop", Integer.toString(cp.pdop));
				writer.endElement();
			}

			boolean forcedPause = t.gpsLost;
			if (t.equals(tracks.getItems().lastElement())) {
				if (aborted) {
					forcedPause = false;
				}
			} 
			if (t.started || forcedPause || t.wallHit) {
				writer.startElement("extensions");
				if (t.wallHit) {
					writer.writeElement("forced_resume", "true");
				}
				if (t.started) {
					writer.writeElement("manual_punch", "true");
					if (t.finished) {
						writer.writeElement("forced_punch", "true");
					}
				}
				if (forcedPause) {
					writer.writeElement("paused", "true");
				}
				writer.endElement();
			}
			
			writer.endElement();
		}
		writer.endElement();

		writer.endElement();

		writer.close();
	}

	public final void deleteResultFile() {
		if (resultFile != null && resultFile.exists()) {
			resultFile.delete();
		}
	}

	/**
	 * Parses the chosen result file and rebuilds legs. If parsing fails, the file is deleted and
	 * legs are left unchanged.
	 */
	public final void loadResult(final Context context, final String selectedFile) {
		File filesDir = context.getFilesDir();
		File resultPath = new File(PathUtil.joinPath(filesDir, "/gpsorienteering/result"));
		fileName = selectedFile;
		resultFile = new File(resultPath, fileName);
		String message = parseGpx(resultFile);
		if (message.equals("")) {
			legs.clear();
			int j = 0;
			boolean hitMade = false;
			// One leg per control after the first. Each leg takes the next segment, and while that
			// one is paused it also takes the following ones. Example: segments A (unpaused), B
			// (paused) and C (unpaused) with 3 controls give leg 1 = A and leg 2 = B + C. Controls
			// number at most one more than the unpaused segments, so each leg can end on an
			// unpaused segment.
			for (int i = 1; i < controls.size(); i++) {
				RouteRecord leg = new RouteRecord(this);
				PunchLog t = (PunchLog)tracks.getItems().elementAt(j);
				leg.addItem(t);
				while (t.gpsLost) {
					t = (PunchLog)tracks.getItems().elementAt(++j);
					if (t.wallHit) {
						hitMade = true;
					}
					leg.addItem(t);
				}
				// The leg's flags come from the segment it ends on.
				leg.active = t.started;
				leg.valid = t.finished;
				leg.marked = hitMade;
				legs.add(leg);
				j++;
			}
		} else {
			resultFile.delete();
		}
	}
	
	public final RouteRecord getLeg(final int i) {
		// Returns null for an index at or past the end; a negative index throws from elementAt.
		if (i < legs.size()) {
			return (RouteRecord) legs.elementAt(i);
		}
		return null;
	}
	
	public final long getElapsedTime() {
		return elapsedTime;
	}
	
	public final GeoPoint getLastPosition() {
		return lastPosition;
	}
	
	/**
	 * Returns 2 when aborted, otherwise 1 if any leg is valid or marked, otherwise 0.
	 */
	public final int getStatus() {
		if (aborted) {
			return 2;
		}
		for (Iterator it = legs.iterator(); it.hasNext();) {
			RouteRecord item = (RouteRecord) it.next();
			if (item.valid || item.marked) {
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Includes paused segments; distance is never counted across segment boundaries.
	 */
	public final double getTotalDistance() {
		double d = 0;
		for (Object o : tracks.getItems()) {
			PunchLog t = (PunchLog)o;
			d += trackLength(t);
		}
		return d;
	}
	
	/**
	 * Starts from the total value of the paired controls and subtracts penaltyManual for each
	 * started segment. Example: values 10, 20 and 30 with two started segments and penaltyManual 2
	 * give 60 - 4 = 56.
	 */
	public final int getRequiredControls() {
		int nbr = getTotalValue();
		for(Object o : tracks.getItems()) {
			PunchLog t = (PunchLog)o;
			if (t.started) {
				nbr -= penaltyManual;
			}
		}
		return nbr;
	}
	
	/**
	 * Sums sequence over controls only; extraControls are not counted.
	 */
	public final int getTotalValue() {
		int totalValue = 0;
		for (Iterator it = controls.iterator(); it.hasNext();) {
			ControlMarker item = (ControlMarker) it.next();
			totalValue += item.sequence;
		}
		return totalValue;
	}
	
	public final boolean isUsedSupport() {
		return usedSupport;
	}
	
	/**
	 * Adds each segment's last time minus its first time. When a segment starts exactly 1000 more
	 * than the previous one ended, that 1000 is added too. Example: segments 0–5000 and 6000–9000
	 * give 5000 + 1000 + 3000 = 9000. An empty segment makes firstElement throw.
	 */
	public final long getTotalTime() {
		PunchLog lastTrack = null;
		long totalTime = 0;
		for(Object o : tracks.getItems()) {
			PunchLog t = (PunchLog)o;
			if (lastTrack != null) {
				Punch first = t.punches.firstElement();
				Punch last = lastTrack.punches.lastElement();
				if (first.time == last.time + 1000) {
					totalTime += 1000;
				}
			}
			Punch first = t.punches.firstElement();
			Punch last = t.punches.lastElement();
			long duration = last.time - first.time;
			totalTime += duration;
			lastTrack = t;
		}
		return totalTime;
	}

	public final String getUsername() {
		return username;
	}

	/**
	 * Returns the live Vector from tracks, so changes to it affect this record.
	 */
	public final Vector getTracks() {
		return tracks.getItems();
	}
	
	public final String getFileName() {
		return fileName;
	}
	
	public final String getResultId() {
		return resultId;
	}
	
	public final boolean hasParseFailed() {
		return parseFailed;
	}	
}
