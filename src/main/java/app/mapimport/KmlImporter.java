/*
 * Imports a KMZ archive as a calibrated map. extractMapImages copies the archive's KML and image
 * entries into the app's files directory under gpsorienteering/mapids, then importKml reads the
 * first GroundOverlay whose href ends in a known image extension and passes its LatLonBox or
 * gx:LatLonQuad to one of two converters. Each converter checks the coordinates, reads the image
 * size through loadMapSize into the shared mapWidth and mapHeight fields, turns the geographic
 * extent into two pixel/coordinate fix points and saves them through MapCalibration.
 * firstImageName and hasGroundOverlayFor let callers check an archive before importing. Most
 * failures end in a toast or an empty return value rather than a thrown exception.
 */
package app.mapimport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.branefen.gpsorientering.MapCalibration;
import se.branefen.gpsorientering.R;
import util.TextUtil;

public final class KmlImporter {

	/**
	 * Holds the MapCalibration built by the most recent converter; mapWidth and mapHeight are
	 * written by loadMapSize and read by both converters, and their starting value 0 is what
	 * loadMapSize treats as an unreadable image.
	 */
	MapCalibration mapView = null;
	int mapWidth = 0;
	int mapHeight = 0;

	/**
	 * Extracts map images from a KMZ file to mapids directory
	 * and imports the fix points from the extracted KML file.
	 *
	 * @param context  the Context
	 * @param file     the file to import
	 * @param mapId    the map id
	 * @param source   the map source
	 * @return the map filename including extension, or empty string if
	 * no single image was found or on error (IOException)
	 */
	public String extractMapImages(Context context, File file, String mapId, String source) {
        /*
		Create map image
		*/
		String imageName = this.firstImageName(file);
		// Stays empty unless an image entry is extracted; this value is also what importKml
		// receives as the image file name.
		String mapFile = "";
		// firstImageName returns an empty string both when there is no image and when there are
		// several, so nothing is extracted in either case.
		if(imageName.equals("")) return "";

		try {
			// Calibration map directory will be mapids
			File calibrationDir = new File(context.getFilesDir() + "/gpsorienteering/mapids");

			byte[] buf = new byte[1024];
			String entryName;
			String entryExtension;
			ZipFile kmzfile = new ZipFile(file);
			try {
			Enumeration<? extends ZipEntry> entries = kmzfile.entries();
			while(entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				entryName = entry.getName();
				// Takes the last four characters in lower case, so "Map.JPG" gives ".jpg";
				// Math.max stops names shorter than four characters from throwing, and a name like
				// "x.jpeg" gives "jpeg" and is skipped.
				entryExtension = entryName.substring(Math.max(0, entryName.length() - 4)).toLowerCase();
				if(	entryExtension.equals(".kml") ||
					(entryExtension.equals(".jpg") ||
					entryExtension.equals(".gif") ||
					entryExtension.equals(".png")) ) {

					// Create name to use for new MapCalibration
					String calibrationMapId = mapId;
					// Image entries get a fresh id from createMap, while the KML keeps mapId so
					// importKml can later find it as mapId + ".kml".
					if(entryExtension.equals(".jpg") ||
							entryExtension.equals(".gif") ||
							entryExtension.equals(".png")) {
						/*
						Extract the map image to a file named after a new calibration map
						*/
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						String username = prefs.getString("username", "");
						MapCalibration newMap = new MapCalibration(context);
						// Because firstImageName found exactly one image, this normally runs once
						// per import, and mapFile ends up as the new id plus the entry's
						// extension.
						calibrationMapId = newMap.createMap(mapId, username);
						mapFile = calibrationMapId + entryExtension;
					}

					// The entry's own path is not used, so every .kml entry writes to the same
					// mapId.kml and the last one enumerated is the one importKml reads.
					String outputFileName = calibrationDir + "/" + calibrationMapId + entryExtension;
					FileOutputStream OutputFile = new FileOutputStream(outputFileName);
					// The nested try/finally blocks close both streams even when a read or write
					// fails; the IOException still reaches the outer catch.
					try {
						InputStream InputFile = kmzfile.getInputStream(entry);
						try {
							int len;
							while((len = InputFile.read(buf)) != -1) {
								OutputFile.write(buf, 0, len);
							}
						} finally {
							InputFile.close();
						}
					} finally {
						OutputFile.close();
					}
				}
			}
			} finally {
				kmzfile.close();
			}
		} catch(IOException e) {
            e.printStackTrace();
            // Any I/O failure returns an empty string before importKml runs, so no calibration is
            // attempted for a partial extraction.
            return "";
        }
		/*
		Read data from KML file and store it with the calibrated map
		*/
		importKml(context, mapId, mapFile, source);
		// importKml has already reported its own problems by toast, so the image name is returned
		// even when calibration did not succeed.
		return mapFile;
	}

	/**
	 * Checks if KML contains GroundOverlay with the image of the KMZ file and fix points.
	 *
	 * @param kmzFile    the KMZ file to examine
	 * @param overlayMap the KML file to parse
	 * @return    true if fix points exists for the image, else false
	 */
	public boolean hasGroundOverlayFor(File kmzFile, File overlayMap) {
		// An empty name means zero or several images, so there is no single image to match.
		String imgName = this.firstImageName(kmzFile);
		if(imgName.equals("")) return false;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(overlayMap);
			doc.getDocumentElement().normalize();
			NodeList grOvList = doc.getElementsByTagName("GroundOverlay");
			for(int i = 0; i < grOvList.getLength(); i++) {
				Node grOvNode = grOvList.item(i);
				if(grOvNode.getNodeType()==Node.ELEMENT_NODE) {
					Element grOvElement = (Element)grOvNode;
					// Only the first href inside each overlay is compared, and its text must equal
					// the zip entry name exactly, including any folder path.
					NodeList grOvIconNodeList = grOvElement.getElementsByTagName("href");
					if(grOvIconNodeList.getLength() > 0) {
						Element grOvIconElement = ((Element)grOvIconNodeList.item(0));
						// An empty href element has no child, which leads to a
						// NullPointerException that the catch below turns into false.
						Node grOvIconNode = grOvIconElement.getChildNodes().item(0);
						String iconFile = grOvIconNode.getNodeValue();
						if(iconFile.equals(imgName)) {
							// Found reference to image. Check fix points.
							NodeList latLonBoxNodeList = grOvElement.getElementsByTagName("LatLonBox");
							// A LatLonBox is checked first; gx:LatLonQuad is matched by its
							// literal tag name, since a default DocumentBuilderFactory does not
							// resolve namespaces.
							if(latLonBoxNodeList.getLength() > 0) {
								return true;
							} else {
								NodeList latLonQuadNodeList = grOvElement.getElementsByTagName("gx:LatLonQuad");
								if(latLonQuadNodeList.getLength() > 0) return true;
							}
						}
					}
				}
			}
		} catch(Exception e) {
			// Parse errors, a missing file and malformed elements all count as having no fix
			// points.
			return false;
		}
		return false;
	}

	private String firstImageName(File file) {
		/*
		Loop through the zip file and note the first image file.
		(there should be only one, else the result is empty)
		*/
		String mapFile = "";
		try {
			ZipEntry entry;
			String entryName;
			String entryExtension;
			// Counts image entries so the name can be cleared once a second one appears.
			int numberOfFiles = 0;
			FileInputStream fin = new FileInputStream(file);
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
			try {
			while ((entry = zin.getNextEntry()) != null) {
				entryName = entry.getName();
				if (!entry.isDirectory()) {
					entryExtension = entryName.substring(Math.max(0, entryName.length() - 4)).toLowerCase();
					if (entryExtension.equals(".jpg") ||
							entryExtension.equals(".gif") ||
							entryExtension.equals(".png")) {
						numberOfFiles++;
						// With "a.png" followed by "b.jpg", the first sets the name and the second
						// clears it; later images leave it empty because the count stays above 1.
						if (numberOfFiles == 1) {
							mapFile = entryName;
						} else {
							mapFile = "";
						}
					}
				}
				// Closing each entry moves the stream on, so getNextEntry reads the next header.
				zin.closeEntry();
			}
			} finally {
				zin.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
			// A corrupt or unreadable archive is treated like one without a single image.
			return "";
		}
		return mapFile;
	}

	/** Reads the map image's size; when it cannot be read, the user is told and false returned. */
	private boolean loadMapSize(String mapId, Context context) {
		/*
		Determine size of map
		*/
		File f = new File(context.getFilesDir(), "/gpsorienteering/mapids/" + mapId);
		try {
			ImageSizeReader size = new ImageSizeReader(f);
			mapWidth = size.getWidth();
			mapHeight = size.getHeight();
		} catch(IOException e) {
			// The exception is only logged; the size check below decides whether the import goes
			// on.
			e.printStackTrace();
		}
		// A width or height of zero or less, including the starting 0 left when the read failed,
		// shows an invalid-file toast and stops the caller.
		if(mapWidth <= 0 || mapHeight <= 0) {
			Toast.makeText(context, context.getString(R.string.import_error) + ". " + context.getString(R.string.import_kml_kmz_invalid), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Reads the four edges and optional rotation from the first LatLonBox, checks them, and turns
	 * the box into two fix points on a circle around the image centre.
	 */
	private void importLatLonBox(Context context,NodeList latLonBoxList, String calibrationMapId, String source) {
		double north=0;
		double south=0;
		double east=0;
		double west=0;
		double rot=0;
		// Counts the edges read; rotation is optional and stays 0 when absent.
		int readCount = 0;

		Node latLonBoxNode = latLonBoxList.item(0);
		if(latLonBoxNode.getNodeType()==Node.ELEMENT_NODE) {

			Element latLonBoxElement = (Element)latLonBoxNode;

			NodeList northNodeList = latLonBoxElement.getElementsByTagName("north");
			NodeList childNodeList;
			if(latLonBoxList.getLength() > 0) {
				// getElementsByTagName also matches nested descendants; the first "north" found is
				// used.
				childNodeList = ((Element)northNodeList.item(0)).getChildNodes();
				if(childNodeList.getLength() > 0) {
					// A value that is not a number throws NumberFormatException, which importKml
					// catches and reports as an invalid file.
					north = Double.parseDouble(childNodeList.item(0).getNodeValue().trim());
					readCount++;
				}
			}

			NodeList eastNodeList = latLonBoxElement.getElementsByTagName("east");
			if(latLonBoxList.getLength() > 0) {
				childNodeList = ((Element)eastNodeList.item(0)).getChildNodes();
				if(childNodeList.getLength() > 0) {
					east = Double.parseDouble(childNodeList.item(0).getNodeValue().trim());
					readCount++;
				}
			}

			NodeList southNodeList = latLonBoxElement.getElementsByTagName("south");
			if(latLonBoxList.getLength() > 0) {
				childNodeList = ((Element)southNodeList.item(0)).getChildNodes();
				if(childNodeList.getLength() > 0) {
					south = Double.parseDouble(childNodeList.item(0).getNodeValue().trim());
					readCount++;
				}
			}

			NodeList westNodeList = latLonBoxElement.getElementsByTagName("west");
			if(latLonBoxList.getLength() > 0) {
				childNodeList = ((Element)westNodeList.item(0)).getChildNodes();
				if(childNodeList.getLength() > 0) {
					west = Double.parseDouble(childNodeList.item(0).getNodeValue().trim());
					readCount++;
				}
			}

			NodeList rotNodeList = latLonBoxElement.getElementsByTagName("rotation");
			if(rotNodeList.getLength() > 0) {
				childNodeList = ((Element)rotNodeList.item(0)).getChildNodes();
				if(childNodeList.getLength() > 0) {
					rot = Double.parseDouble(childNodeList.item(0).getNodeValue().trim());
				}
			}
		}

		// All four edges are required before any conversion.
		if(readCount != 4) {
			Toast.makeText(context, context.getString(R.string.import_error) + ". " + context.getString(R.string.import_kml_kmz_invalid), Toast.LENGTH_LONG).show();
			return;
		}
		// Latitudes must lie in [-90, 90] and longitudes in [-180, 180).
		if( (north < -90) || (north > 90) || (south < -90) || (south > 90) || (east < -180) || (east >= 180) || (west < -180) || (west >= 180) ) {
			Toast.makeText(context, context.getString(R.string.import_error) + ". " + context.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
			return;
		}
		if(!this.loadMapSize(calibrationMapId, context)) {
			return;
		}

		/*
		Convert data to calibration data
		*/
        double uY = (north+south)/2;
        // uY and lX are the box's centre latitude and longitude; eY and eX are half its height and
        // width in degrees.
        double lX = (east+west)/2;
        double eY = (north-south)/2;
        double eX = (east-west)/2;
        // The KML rotation in degrees is negated and converted to radians for the trigonometry
        // below.
        double rotRad = -rot*Math.PI/180d;
        int mapOriginY; int mapOriginX; int mapTopLeftY; int mapTopLeftX;
        double r;

        // r is half the shorter image side in pixels; mapHeight/2 is integer division, so 1001
        // gives 500. The longer axis's half-extent is scaled so that r pixels match it: with
        // 2000x1000 pixels and a 0.02 degree width, eX goes from 0.01 to 0.005.
        if(this.mapHeight < this.mapWidth) {
            r = this.mapHeight/2;
            eX = eX * this.mapHeight/this.mapWidth;
		} else {
            r = this.mapWidth/2;
            eY = eY * this.mapWidth/this.mapHeight;
		}

        // Whatever the names say, with no rotation point 1 is the top centre and point 2 the left
        // centre; for 2000x1000 and r=500 they are (1000,0) and (500,500). A rotation turns both
        // around the image centre.
        mapOriginY = (int) (mapHeight /2 - r * Math.cos(rotRad));
        mapOriginX = (int) (mapWidth /2 - r * Math.sin(rotRad));
        mapTopLeftY = (int) (mapHeight /2 + r * Math.sin(rotRad));
        mapTopLeftX = (int) (mapWidth /2 - r * Math.cos(rotRad));

        // Point 1 gets the north-edge latitude at the centre longitude, and point 2 the centre
        // latitude at lX - eX; in the example that is 0.005 degrees, a quarter of the width,
        // matching its 500-pixel offset.
        double latOriginNorth = uY + eY;
        double lonOriginWest = lX - eX;

    	/*
		Store using MapCalibration
		*/
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String username = prefs.getString("username", "");

		mapView = new MapCalibration(context);
        // The stored id is the image file name with its extension, so it is removed here, while
        // loadMapSize above used the full file name.
        mapView.loadMap(TextUtil.removeExtension(calibrationMapId));
		mapView.setMapPoint1(mapOriginX,mapOriginY);
		mapView.mapSet1 = true;
		mapView.coord1.latitude = latOriginNorth;
		mapView.coord1.longitude = lX;
		mapView.coordSet1 = true;
		mapView.setMapPoint2(mapTopLeftX, mapTopLeftY);
		mapView.mapSet2 = true;
		mapView.coord2.latitude = uY;
		mapView.coord2.longitude = lonOriginWest;
		mapView.coordSet2 = true;
		mapView.setSize(mapWidth, mapHeight);

        // Both fix points, their coordinates and the image size are set before calibrate is
        // called.
        mapView.calibrate();
		mapView.setSource(source);
		mapView.saveXml(username, true);
	}

	/**
	 * Uses the first and third lon,lat pairs of the first gx:LatLonQuad as fix points at two
	 * opposite corners of the image.
	 */
	private void importLatLonQuad(Context context, NodeList latLonQuadList, String calibrationMapId, String source) {
		// The first and the third coordinate pair are used as fix points.
		double SWLon=0;
		double SWLat=0;
		double SELon=0;
		double SELat=0;
		boolean foundStart = false;
		boolean foundEnd = false;
		
		Node latLonQuadNode;
		Element latLonQuadElement;
		Node coordinates;
		if(latLonQuadList.getLength() > 0) {
			latLonQuadNode = latLonQuadList.item(0);
			if(latLonQuadNode.getNodeType()== Node.ELEMENT_NODE) {
				latLonQuadElement = (Element)latLonQuadNode;
				NodeList coordinatesNodeList = latLonQuadElement.getElementsByTagName("coordinates");
				if(latLonQuadList.getLength() > 0) {
					NodeList childNodeList = ((Element)coordinatesNodeList.item(0)).getChildNodes();
					if(childNodeList.getLength() > 0) {
                        coordinates = childNodeList.item(0);
						String coordStr = coordinates.getNodeValue();
                        // Pairs are split on single spaces, and within each pair longitude comes
                        // before latitude; fewer than three pairs throws, and importKml reports
                        // that as an invalid file.
                        String[] coordArr = coordStr.trim().split(" ");
                        String[] swArr = coordArr[0].split(",");
                        SWLon = Double.parseDouble(swArr[0].trim());
                        SWLat = Double.parseDouble(swArr[1].trim());
                        String[] seArr = coordArr[2].split(",");
                        SELon = Double.parseDouble(seArr[0].trim());
                        SELat = Double.parseDouble(seArr[1].trim());
						// Both flags are set together once both pairs are parsed.
						foundStart = true;
						foundEnd = true;
					}
				}
			}
		}
		
		if(!(foundStart && foundEnd)) {
			Toast.makeText(context, context.getString(R.string.import_error) + ". " + context.getString(R.string.import_kml_kmz_invalid), Toast.LENGTH_LONG).show();
			return;
		}
		// Uses the same ranges as the LatLonBox check: latitude [-90, 90], longitude [-180, 180).
		if( (SWLat < -90) || (SWLat > 90) || (SELat < -90) || (SELat > 90) || (SWLon < -180) || (SWLon >= 180) || (SELon < -180) || (SELon >= 180) ) {
			Toast.makeText(context, context.getString(R.string.import_error) + ". " + context.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Find map size
		if(!this.loadMapSize(calibrationMapId, context)) {
			return;
		}

		// Whatever the names say, the first pair is pinned to pixel (0, mapHeight), the
		// bottom-left corner, and the third to (mapWidth, 0), the top-right; an 800x600 image
		// gives (0,600) and (800,0).
		double topLeftLat = SWLat;
		double topLeftLon = SWLon;
		double mapTopLeftY = this.mapHeight;
		double mapTopLeftX = 0;
		double bottomRightLat = SELat;
		double bottomRightLon = SELon;
		int mapBottomRightY = 0;
		int mapBottomRightX = this.mapWidth;
		
		/*
		 * Prepare MapCalibration()
		 */
		
		// Read GPS Orientering user settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String username = prefs.getString("username", "");

        mapView = new MapCalibration(context);
        mapView.loadMap(TextUtil.removeExtension(calibrationMapId));
        mapView.setMapPoint1((int)mapTopLeftX, (int)mapTopLeftY);
        mapView.mapSet1 = true;
        mapView.coord1.latitude = topLeftLat;
        mapView.coord1.longitude = topLeftLon;
        mapView.coordSet1 = true;
        mapView.setMapPoint2(mapBottomRightX, mapBottomRightY);
        mapView.mapSet2 = true;
        mapView.coord2.latitude = bottomRightLat;
        mapView.coord2.longitude = bottomRightLon;
        mapView.coordSet2 = true;
        mapView.setSize(mapWidth, mapHeight);

        /*
		Calibrate
		*/
		
		mapView.calibrate();
		mapView.setSource(source);
		mapView.saveXml(username, true);
	}
	
	/**
	 * Reads fix points for the map image from the KML file and stores them as a calibrated map.
	 *
	 * @param context   the Context
	 * @param mapId     the map id (filename of the KML file without ext.)
	 * @param mapFile   the extracted image file name.
	 * @param source    the map source
	 */
	public void importKml(Context context, String mapId, String mapFile, String source) {
		
		// Reads the mapId.kml that extractMapImages wrote into the same mapids directory.
		File kmlDir = new File(PathUtil.joinPath(context.getFilesDir(), "/gpsorienteering/mapids"));
		File file = new File(kmlDir, mapId + ".kml");
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			doc.getDocumentElement().normalize();

			/*
			 * Look for GroundOverlay
			 */
			
			NodeList grOvList = doc.getElementsByTagName("GroundOverlay");
			for(int i = 0; i < grOvList.getLength(); i++) {
				Node grOvNode = grOvList.item(i);
				if(grOvNode.getNodeType()==Node.ELEMENT_NODE) {
					Element grOvElement = (Element)grOvNode;
					
					NodeList grOvIconNodeList = grOvElement.getElementsByTagName("href");
					if(grOvIconNodeList.getLength() > 0) {

						Node grOvIconNode = grOvIconNodeList.item(0).getChildNodes().item(0);
						// Takes the href's last four characters in lower case; an href shorter
						// than four characters throws and ends in the invalid-file toast.
						String mapFileExtension = grOvIconNode.getNodeValue().substring(grOvIconNode.getNodeValue().length() - 4).toLowerCase();
						if(	mapFileExtension.equals(".jpg") ||
								mapFileExtension.equals(".gif") ||
								mapFileExtension.equals(".png")) 
						{
							// The id passed on is the extracted image's file name, not mapId.
							NodeList latLonBoxList = grOvElement.getElementsByTagName("LatLonBox");
							if(latLonBoxList.getLength() > 0) {
								importLatLonBox(context, latLonBoxList, mapFile, source);
							} else {
								NodeList latLonQuadList = grOvElement.getElementsByTagName("gx:LatLonQuad");
								if(latLonQuadList.getLength() > 0) {
									importLatLonQuad(context, latLonQuadList, mapFile, source);
								} else {
									// An overlay with neither element produces the
									// unsupported-format toast and no calibration.
									Toast.makeText(context, context.getString(R.string.msg_kml_file_format_not_supported), Toast.LENGTH_LONG).show();
								}
							}
							// Only the first overlay with an image href is handled, whether or not
							// its import succeeded.
							break;
						}
					}
				}
			}
		} catch (Exception et) {
			// Parse failures, a missing KML and errors thrown inside either converter all end
			// here.
			Toast.makeText(context, context.getString(R.string.import_error) + ". " + context.getString(R.string.import_kml_kmz_invalid), Toast.LENGTH_LONG).show();
		}
		
	}

}
