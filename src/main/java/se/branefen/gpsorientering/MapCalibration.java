/*
 * Two-point map calibration: two positions on a map image are paired with two latitude/longitude
 * coordinates, and from them a scale and a rotation between UTM metres and map units are derived.
 * These let positions be converted both ways. The calibration and the map details are loaded from
 * and saved to an XML file in app storage, and a successful load runs calibrate at once.
 * Conversions return default points until all four set flags are true. Stored map points are in
 * full-resolution units, so the setters, getters and conversions multiply or divide by pixelSize.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.mapimport.CoordinateConverter;
import app.mapimport.GeoPoint;
import app.mapimport.ImageSizeReader;
import app.mapimport.MapFileName;
import app.mapimport.PointD;
import util.TextUtil;

public final class MapCalibration {

	private Context context;
    public boolean mapSet1=false, mapSet2=false, coordSet1=false, coordSet2=false;
    /**
     * Stored already multiplied by pixelSize; the getters divide it back out.
     */
    private PointF mapPoint1 = new PointF();
    private PointF mapPoint2 = new PointF();
	public GeoPoint coord1 = new GeoPoint();
	public GeoPoint coord2 = new GeoPoint();
    CoordinateConverter converter = new CoordinateConverter();
    /**
     * Built from the UTM string of coord1. Its id is compared as the UTM zone, its latitude and
     * longitude fields serve as the easting and northing origin, and its name is the zone text
     * passed back to the converter.
     */
    private ControlPoint reference;
    private PointD referencePoint;
    private String mapFileName="";
    private boolean usesMapsFolder=false;
    /**
     * scale is UTM metres per full-resolution map unit; rotation is in radians.
     */
    private double scale=1, rotation=0;
    /**
     * Divisor between full-resolution map units and displayed pixels; 1 makes them equal.
     */
    private int pixelSize=1;
	private String country="-", owner="-", year="-", comment="-", scaleText="-", mapId="", mapName="", 
            user="", source="";
    /**
     * -1 means not yet known; isOnMap reads the image size when height is still -1.
     */
    private int width=-1, height=-1;

    public MapCalibration(Context context) {
    	this.context = context;
    }

    private PointD latLonToMap(double latitude, double longitude) {
		// The converter's result is split on single spaces into zone, letter, easting and
		// northing.
		String s = converter.latLonToUtm(latitude, longitude);
		String[] mapInfo = s.split(" ");
		int zone = Integer.parseInt(mapInfo[0]);
		String zone1 = mapInfo[0];
		String zoneLetter = mapInfo[1];
		double xmapcoord = Double.parseDouble(mapInfo[2]);
		double ymapcoord = Double.parseDouble(mapInfo[3]);
        // calibrate sets reference only when isComplete is true, so this needs a complete
        // calibration; otherwise reference is still null at the zone check.
        if (reference == null) {
            calibrate();
        } 
		// Same zone as coord1: the UTM values are used unchanged.
		if (zone == reference.id) {
			return new PointD(xmapcoord, ymapcoord);
		} else {
			// Other zone than the reference: work from the point mirrored around the first calibration longitude
			double approximatedNewLongitude = coord1.longitude - (longitude - coord1.longitude);
			while (approximatedNewLongitude < -180) approximatedNewLongitude += 360;
			while (approximatedNewLongitude > 180) approximatedNewLongitude -= 360;
            // The mirror longitude is first wrapped into -180..180; for example coord1.longitude
            // 179 and longitude -179 give 537, which wraps to 177.
            s = converter.latLonToUtm(latitude, approximatedNewLongitude);
			mapInfo = s.split(" ");
			int zone11 = Integer.parseInt(mapInfo[0]);
			String zone12 = mapInfo[0];
			String zoneLetter1 = mapInfo[1];
			double xmapcoord1 = Double.parseDouble(mapInfo[2]);
			double ymapcoord1 = Double.parseDouble(mapInfo[3]);
            // The UTM of the same latitude on coord1's meridian is the centre of the reflection.
            s = converter.latLonToUtm(latitude, coord1.longitude);
			mapInfo = s.split(" ");
			zone11 = Integer.parseInt(mapInfo[0]);
			zone12 = mapInfo[0];
			zoneLetter1 = mapInfo[1];
			xmapcoord = Double.parseDouble(mapInfo[2]);
			ymapcoord = Double.parseDouble(mapInfo[3]);
			// Each value becomes 2*centre - mirrored, reflecting the mirrored point's easting and
			// northing across the centre; for example a mirrored easting of 600000 and a centre of
			// 500000 give 400000.
			xmapcoord1 += 2*(xmapcoord - xmapcoord1);
			xmapcoord = xmapcoord1;
			ymapcoord1 += 2*(ymapcoord - ymapcoord1);
			ymapcoord = ymapcoord1;
			return new PointD(xmapcoord, ymapcoord);
		}

	}
	
	/**
	 * Presets the image size so isOnMap skips reading the file; only height is tested for -1.
	 */
	public final void setSize(int w, int h) {
		width = w; height = h;
	}
    
    /**
     * Does nothing until isComplete. reference must be assigned before latLonToMap, so coord2 is
     * measured against coord1's zone. The map y difference is negated because image y grows
     * downward. Example: map points (0,0) and (100,0), with coord2 200 m east of coord1, give dr1
     * 100, dr2 200, scale 2 and rotation 0.
     */
    public final void calibrate() {
    	if (isComplete()) {
			String s = converter.latLonToUtm(coord1.latitude, coord1.longitude);
	        reference = new ControlPoint(s);
	        referencePoint = latLonToMap(coord2.latitude, coord2.longitude);
	        double dx = mapPoint2.x - mapPoint1.x;
	        double dy = -(mapPoint2.y - mapPoint1.y);
	        double phi1 = Math.atan2(dy, dx);
	        double dr1 = Math.sqrt(dx*dx + dy*dy);
	        dx = referencePoint.x - reference.latitude;
	        dy = referencePoint.y - reference.longitude;
	        double phi2 = Math.atan2(dy, dx);
	        double dr2 = Math.sqrt(dx*dx + dy*dy);
	        scale =  dr2 / dr1;
	        rotation = phi2 - phi1;
    	}
    }
	
	/**
	 * False while incomplete. The bounds are inclusive, so 0 and width or height count as on the
	 * map. If the size read fails, width and height stay -1, every point tests off the map, and
	 * the read is tried again on the next call.
	 */
	public final boolean isOnMap(double lat, double lon) {
    	boolean ret=true;
    	if (isComplete()) {
    		if (height == -1) {
    			String fileNamePath = "/gpsorienteering/mapids/" + new MapFileName(TextUtil.removeExtension(mapFileName)).getFileName(context);
				File file = new File(context.getFilesDir(), fileNamePath);
                try {
                    ImageSizeReader sr = new ImageSizeReader(file);
                    // The image size in file pixels is divided by pixelSize to match the units of
                    // toPixel.
                    width = sr.getWidth() / pixelSize;
                    height = sr.getHeight() / pixelSize;
                } catch (IOException e) {
					e.printStackTrace();
                }
    		}
    		PointF loc = toPixel(lat, lon);
    		if (loc.x < 0 || loc.x > width || loc.y < 0 || loc.y > height) ret=false;
    	} else ret=false;
    	return ret;
    }
	    
    /**
     * Makes a fresh id and file name and saves with activation. The id is returned even when
     * saveXml returns false, as it does when name is empty.
     */
    public final String createMap(String name, String user) {
    	mapId = TextUtil.newId();
    	mapName = name;
        mapFileName = TextUtil.join(new StringBuilder(), mapId, ".xml");
        saveXml(user, true);
        return mapId;
    }

    /**
     * Returns (0,0) while incomplete. The UTM offset from the reference is rotated by -rotation
     * and divided by scale to give map units from mapPoint1, then y is flipped back to image
     * direction and both are divided by pixelSize. With scale 2, rotation 0, mapPoint1 (0,0) and
     * pixelSize 1, a point 100 m east of coord1 lands at x 50.
     */
    public final PointF toPixel(double latitude, double longitude) {
    	PointF result = new PointF();
    	if (isComplete()) {
    		PointD point = latLonToMap(latitude, longitude);
    		double mx = (point.x - reference.latitude) * Math.cos(-rotation) - (point.y - reference.longitude) * Math.sin(-rotation);
    		double my = (point.x - reference.latitude) * Math.sin(-rotation) + (point.y - reference.longitude) * Math.cos(-rotation);
    		mx /= scale; my /= scale;
    		result.x = (float) ((mx + mapPoint1.x)/pixelSize);
    		result.y = -(float) ((my - mapPoint1.y)/pixelSize);
    	}
    	return result;
    }

    /**
     * Inverse of toPixel: pixels become full-resolution units relative to mapPoint1 with y
     * flipped, then they are rotated by +rotation, multiplied by scale and offset by the reference
     * easting and northing. The UTM text passed on is the reference name followed by easting and
     * northing, and the converter's array gives latitude first, then longitude. A default GeoPoint
     * is returned while incomplete.
     */
    public final GeoPoint toLatLon(PointF point) {
    	GeoPoint result = new GeoPoint();
    	if (isComplete()) {
    		if (reference == null) calibrate();
    		double mx = point.x*pixelSize - mapPoint1.x;
    		double my = -(point.y*pixelSize - mapPoint1.y);
    		double point_x = (mx * Math.cos(rotation) - my * Math.sin(rotation)) * scale + reference.latitude;
    		double point_y = (mx * Math.sin(rotation) + my * Math.cos(rotation)) * scale + reference.longitude;
    		String zoneLetter = reference.name;
    		String[] parts = zoneLetter.split(" ");
    		int zone = Integer.parseInt(parts[0]);
    		String zoneLetter_ = zoneLetter + " " + point_x + " " + point_y; 
    		double coords[] = converter.utmToLatLon(zoneLetter_);
    		result.longitude = coords[1];
            result.latitude = coords[0];	
    	}
    	return result;
    }
    
    public final boolean isComplete() {
    	return mapSet1 && mapSet2 && coordSet1 && coordSet2;
    }
    
    /**
     * Fails at once when no file name is set. Any exception, such as a missing element or a number
     * that won't parse, returns false without calibrating, and the fields already read keep their
     * new values.
     */
    public final boolean loadXml() {
    	if (mapFileName.equals("")) return false;
    	try {
    		String fileNamePath = "/gpsorienteering/mapids/" + mapFileName;
    		// A file named by loadMapFromMaps is read from the maps folder instead of mapids.
    		if (usesMapsFolder) fileNamePath = "/gpsorienteering/maps/" + mapFileName;
    		File file = new File(context.getFilesDir(), fileNamePath);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            doc.getDocumentElement().normalize();
			// Only the first mapinfo element is read. DOM getAttribute gives an empty string for
			// an absent attribute, while name keeps the previous mapName when it is absent.
			NodeList items = doc.getElementsByTagName("mapinfo");
			Element node;
			if (items.getLength() > 0) {
				Node n = items.item(0);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
	            	node = (Element) n;
          			year = node.getAttribute("year");
         			owner = node.getAttribute("owner");
          			country = node.getAttribute("country");
          			scaleText = node.getAttribute("scale");
          			mapId = node.getAttribute("mapid");
          			if (node.hasAttribute("name")) mapName = node.getAttribute("name");
         			user = node.getAttribute("user");
         			source = node.getAttribute("source");
          			comment = node.getAttribute("comment");
	            }
			}

			items = doc.getElementsByTagName("calibrationpoint1");
            // item(0) is null when the element is missing; the NullPointerException that follows
            // ends the load through the catch below.
            Node n = items.item(0);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
            	node = (Element) n;
                Element coordset = (Element) node.getElementsByTagName("coordset").item(0);
                NodeList childnodes = coordset.getChildNodes();
                // Each value is the trimmed text of the element's first child node.
                coordSet1 = Boolean.parseBoolean(childnodes.item(0).getNodeValue().trim());

                Element lat = (Element) node.getElementsByTagName("lat").item(0);
                childnodes = lat.getChildNodes();
                coord1.latitude = Double.parseDouble(childnodes.item(0).getNodeValue().trim());

                Element lon = (Element) node.getElementsByTagName("lon").item(0);
                childnodes = lon.getChildNodes();
                coord1.longitude = Double.parseDouble(childnodes.item(0).getNodeValue().trim());

                Element mapset = (Element) node.getElementsByTagName("mapset").item(0);
                childnodes = mapset.getChildNodes();
                mapSet1 = Boolean.parseBoolean(childnodes.item(0).getNodeValue().trim());

                Element x = (Element) node.getElementsByTagName("mapx").item(0);
                childnodes = x.getChildNodes();
                mapPoint1.x = Float.parseFloat(childnodes.item(0).getNodeValue().trim());

                Element y = (Element) node.getElementsByTagName("mapy").item(0);
                childnodes = y.getChildNodes();
                mapPoint1.y = Float.parseFloat(childnodes.item(0).getNodeValue().trim());
                // An out-of-range coordinate is reset to 0 and marked unset, so isComplete stays
                // false; a longitude of exactly 180 counts as out of range.
                if (coord1.latitude < -90 || coord1.latitude > 90) {
					coord1.latitude = 0; coordSet1 = false;
					}
                if (coord1.longitude < -180 || coord1.longitude >= 180) {
					coord1.longitude = 0; coordSet1 = false;
					}
            }

            // Same layout and range checks as calibrationpoint1.
            items = doc.getElementsByTagName("calibrationpoint2");
            n = items.item(0);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
            	node = (Element) n;
                Element coordset = (Element) node.getElementsByTagName("coordset").item(0);
                NodeList childnodes = coordset.getChildNodes();
                coordSet2 = Boolean.parseBoolean(childnodes.item(0).getNodeValue().trim());

                Element lat = (Element) node.getElementsByTagName("lat").item(0);
                childnodes = lat.getChildNodes();
                coord2.latitude = Double.parseDouble(childnodes.item(0).getNodeValue().trim());

                Element lon = (Element) node.getElementsByTagName("lon").item(0);
                childnodes = lon.getChildNodes();
                coord2.longitude = Double.parseDouble(childnodes.item(0).getNodeValue().trim());

                Element mapset = (Element) node.getElementsByTagName("mapset").item(0);
                childnodes = mapset.getChildNodes();
                mapSet2 = Boolean.parseBoolean(childnodes.item(0).getNodeValue().trim());

                Element x = (Element) node.getElementsByTagName("mapx").item(0);
                childnodes = x.getChildNodes();
                mapPoint2.x = Float.parseFloat(childnodes.item(0).getNodeValue().trim());

                Element y = (Element) node.getElementsByTagName("mapy").item(0);
                childnodes = y.getChildNodes();
                mapPoint2.y = Float.parseFloat(childnodes.item(0).getNodeValue().trim());
                if (coord2.latitude < -90 || coord2.latitude > 90) {
					coord2.latitude = 0; coordSet2 = false;
					}
                if (coord2.longitude < -180 || coord2.longitude >= 180) {
					coord2.longitude = 0; coordSet2 = false;
				}
            }
        } catch (Exception e) {
			e.getMessage();
			return false;
        }
		calibrate();
		return true;
    }

    public final boolean loadMap(String mapId) {
    	// Reads <mapId>.xml, from mapids unless loadMapFromMaps has set the folder flag on this
    	// object.
    	mapFileName = mapId + ".xml";
    	return loadXml();
    }
    
	public final boolean loadMapFromMaps(String mapName) {
    	// The flag stays set for this object, so a later saveXml renames the file to <mapId>.xml
    	// and writes it into mapids.
    	usesMapsFolder = true;
    	mapFileName = mapName;
    	return loadXml();
    }
    
    /**
     * Writes the file under mapids. Returns false without writing when the file name or map name
     * is empty, and false when the file cannot be written.
     */
    public final boolean saveXml(String user, boolean activate) {
    	if (mapFileName.equals("")) return false;
    	try {
    		// user is stored before the name check, so it changes even when the save is refused.
    		this.user = user;
			// A missing id is generated, so the written mapid attribute is never empty.
			if (mapId.equals("")) mapId = TextUtil.newId();
			if (mapName.equals("")) {
				TextUtil.logEvent(context, "MapCalibration", "mapNameEmptyAtSave", mapId);
				return false;
			}
    		if (usesMapsFolder) mapFileName = mapId + ".xml";
    		String fileNamePath = "/gpsorienteering/mapids/" + mapFileName;
    		File file = new File(context.getFilesDir(), fileNamePath);
    		// The writer is closed in finally, so a failure partway through still closes the file
    		// before false is returned.
    		XmlWriter writer = new XmlWriter(file);
    		try {
    		writer.startElement("calibration");
			// Each value is escaped because it is concatenated straight into the tag text.
			String props = "year=\"" + escapeAttribute(year) + "\" owner=\"" + escapeAttribute(owner)
					+ "\" country=\"" + escapeAttribute(country) 
					+ "\" scale=\"" + escapeAttribute(scaleText) + "\" mapid=\"" + escapeAttribute(mapId) + "\" name=\"" + escapeAttribute(mapName)
					+ "\" user=\"" + escapeAttribute(user) + "\" source=\"" + escapeAttribute(source) + "\" comment=\"" + escapeAttribute(comment) + "\"";
			writer.writeEmptyElement("mapinfo", props);
    		// Element names and order match what loadXml reads back.
    		writer.startElement("calibrationpoint1");
    		writer.writeElement("coordset", Boolean.toString(coordSet1));
    		writer.writeElement("lat", Double.toString(coord1.latitude));
    		writer.writeElement("lon", Double.toString(coord1.longitude));
    		writer.writeElement("mapset", Boolean.toString(mapSet1));
    		writer.writeElement("mapx", Float.toString(mapPoint1.x));
    		writer.writeElement("mapy", Float.toString(mapPoint1.y));
    		writer.endElement();
    		writer.startElement("calibrationpoint2");
    		writer.writeElement("coordset", Boolean.toString(coordSet2));
    		writer.writeElement("lat", Double.toString(coord2.latitude));
    		writer.writeElement("lon", Double.toString(coord2.longitude));
    		writer.writeElement("mapset", Boolean.toString(mapSet2));
    		writer.writeElement("mapx", Float.toString(mapPoint2.x));
    		writer.writeElement("mapy", Float.toString(mapPoint2.y));
    		writer.endElement();
    		writer.endElement();
    		} finally {
    		writer.close();
    		}
    		// Only a complete calibration saved with activate sets the preference flag and adds
    		// the map to the sharing store as a private item. The file is already written at this
    		// point, so a failure here returns false and leaves the file in place.
    		if (activate && isComplete()) {
    			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
    			prefEditor.putBoolean("check_user_registered", true);
	    		prefEditor.commit();
	    		SharingStore sharingStore = new SharingStore(context);
	    		sharingStore.addPrivateItem(4, mapId, mapName, "");
	    		sharingStore.save(context);
    		}
        } catch (Exception e) {
			e.getMessage();
			return false;
        }
		return true;
    }

	// Escapes a value for use inside a double-quoted XML attribute
	private static String escapeAttribute(String text) {
		// A null value passes through and is concatenated as the text null.
		if (text == null) return null;
		// & is replaced first, so the entities added by the later replacements are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public final void setComment(String text) {
		comment = text;
	}

	public final void setCountry(String text) {
		country = text;
	}

	public final void setMapId(String id) {
		mapId = id;
	}	

	public final void setMapName(String name) {
		mapName = name;
	}	

	/**
	 * Takes displayed-pixel coordinates and stores full-resolution units; with pixelSize 2, (100,
	 * 50) is stored as (200, 100) and getMapX1 then returns 100. Set pixelSize before the points.
	 */
	public final void setMapPoint1(float X, float Y) {
		mapPoint1.set(X * pixelSize, Y * pixelSize);
	}

	public final void setMapPoint2(float X, float Y) {
		mapPoint2.set(X * pixelSize, Y * pixelSize);
	}

	public final void setOwner(String text) {
		owner = text;
	}

	/**
	 * Changing it later changes what the getters, toPixel and toLatLon report for the same stored
	 * points.
	 */
	public final void setPixelSize(int size) {
		pixelSize = size;
	}

	public final void setScaleText(String text) {
		scaleText = text;
	}
/**
 * Metres to displayed pixels; with scale 2 and pixelSize 1, 100 m gives 50.
 */
public final double toMapDistance(double distanceMeters) {
	return (distanceMeters / scale) / (double) pixelSize;
}
	public final void setSource(String text) {
		source = text;
	}
	public final void setYear(String text) {
		year = text;
	}

	public final float getMapX1() {
		return mapPoint1.x / pixelSize;
	}
	public final float getMapY1() {
		return mapPoint1.y / pixelSize;
	}
	public final float getMapX2() {
		return mapPoint2.x / pixelSize;
	}

	public final float getMapY2() {
		return mapPoint2.y / pixelSize;
	}

	public final String getComment() {
		return comment;
	}

	public final String getCountry() {
		return country;
	}

	public final String getMapId() {
		return mapId;
	}
	public final String getMapName() {
		return mapName;
	}
	public final String getOwner() {
		return owner;
	}

	public final int getPixelSize() {
		return pixelSize;
	}

	public final String getScaleText() {
		return scaleText;
	}

	public final String getSource() {
		return source;
	}

	public final String getUser() {
		return user;
	}

	public final String getYear() {
		return year;
	}

}
