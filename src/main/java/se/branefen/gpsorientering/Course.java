/*
 * Holds one orienteering course (its ordered control markers, optional maze walls, elevation
 * profile, race rules and opening times) and stores it as a GPX file in gpsorienteering/courses
 * under the app's files directory. loadFromFile parses such a file with DOM, fills the fields and
 * rebuilds the control list. saveToFile writes the same element names back and then records the
 * course in a SharingStore, so the two methods must stay in step when an element is added or
 * renamed. The distance, ascent, elevation-range and bounding-box methods walk the controls vector
 * in route order. getStatusAt compares a date with the start window and the daily opening hours.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.location.Location;

import app.mapimport.GeoPoint;
import app.mapimport.GpxFileFilter;
import app.mapimport.PointPair;

import util.TextUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Course {
    private String courseId;
    /**
     * Race type code: 2 enables the time limit, the penalties and a per-control value, 3 enables
     * requiredNbCp, and every other value falls back to the inner control count in
     * getRequiredControlCount.
     */
    private int raceType;
    /**
     * This and the two penalty fields are read and written only for race type 2; otherwise they
     * keep the constructor defaults of 45, 3 and 2.
     */
    private int raceTimeLimit;
    private int racePenaltyTimeLimit;
    private int racePenaltyManual;
    /**
     * Read, written and returned as the required count only for race type 3.
     */
    private int requiredNbCp;
    private String map;
    private String mapId;
    private String username;
    private boolean allowShowPosition;
    private boolean allowPause;
    private boolean allowLiveTracking;
    /**
     * ControlMarker objects in route order; getInnerControlCount leaves out the first and last of
     * them.
     */
    private Vector controls;
    /**
     * PointPair walls, each holding a start and an end GeoPoint.
     */
    private Vector walls;
    /**
     * Comma-separated integer samples; elevations below caches their parsed form and is built
     * lazily by getElevations.
     */
    private String elevationProfile;
    private int[] elevations;
    /**
     * Saved as ele_dist next to the profile and restored together with it.
     */
    private float elevationDistance;
    private String courseSource;
    private String idAtCourseSource;
    /**
     * Start window bounds, parsed by TextUtil.parseDateTime in getStatusAt; an empty string means
     * that bound is not checked.
     */
    private String startOpens;
    private String startCloses;
    /**
     * Daily hours as "HH:mm": the hours come from characters 0-1 and the minutes from character 3
     * on.
     */
    private String dailyOpen;
    private String dailyClose;
    private boolean hideUntilStartOpens;
    /**
     * Route name; when the course id is empty it is also the base name of the file to load.
     */
    private String rteName;

    /**
     * courseId is assigned last, so the argument replaces the "" default; an empty id lets
     * loadFromFile fall back to rteName and makes saveToFile create a new id.
     */
    public Course(String course_id) {
        this.courseId = "";
        this.raceType = 0;
        this.raceTimeLimit = 45;
        this.racePenaltyTimeLimit = 3;
        this.racePenaltyManual = 2;
        this.requiredNbCp = 0;
        this.map = "";
        this.mapId = "";
        this.username = "";
        this.allowShowPosition = false;
        this.allowPause = false;
        this.allowLiveTracking = true;
        this.controls = new Vector();
        this.walls = new Vector();
        this.elevationProfile = "";
        this.elevations = null;
        this.elevationDistance = 0.0f;
        this.courseSource = "";
        this.idAtCourseSource = "";
        this.startOpens = "";
        this.startCloses = "";
        this.dailyOpen = "";
        this.dailyClose = "";
        this.hideUntilStartOpens = false;
        this.rteName = "";
        this.courseId = course_id;
    }

    // -100000 marks a control without elevation
    public final boolean hasElevationData() {
        // Only the first control is tested, so a course whose first control has an elevation
        // counts as having elevation data; an empty course has none.
        return getControlCount() > 0 && ((ControlMarker) this.controls.elementAt(0)).offset != -100000;
    }

    public final boolean hasMazeWalls() {
        return this.walls.size() > 0;
    }

    /**
     * Returns true only when every section parses; any exception, such as a missing file, an
     * absent map or rte element or an unparsable number, is caught and gives false, possibly after
     * some fields have already been overwritten.
     */
    public final boolean loadFromFile(Context context) {
        boolean loaded = false;
        try {
            NodeList ptNodes;
            NodeList nodes;
            File filesdir = context.getFilesDir();
            File path = new File(filesdir + "/gpsorienteering/courses");
            // Needs a course id or a route name; with both empty nothing is read and false is
            // returned.
            if (!(this.courseId.equals("") && this.rteName.equals(""))) {
                String filename = "";
                // By id the first listed file whose name ends in "(<id>).gpx" is used, e.g.
                // "Forest(abc123).gpx" for id abc123; if none matches, filename stays empty, the
                // parse below fails and false is returned.
                if (!this.courseId.equals("")) {
                    String[] files = path.list(new GpxFileFilter("gpx"));
                    // File.list gives null when the directory is missing or cannot be read.
                    if (files == null) {
                        return false;
                    }
                    int i = 0;
                    while (i < files.length) {
                        if (files[i].endsWith("(" + this.courseId + ").gpx")) {
                            filename = files[i];
                            break;
                        }
                        i++;
                    }
                } else {
                    filename = this.rteName + ".gpx";
                }
                File gpxFile = new File(path, filename);
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpxFile);
                doc.getDocumentElement().normalize();
                // The map element is required: if it is absent, item(0) is null and the next line
                // throws, which aborts the load; the other metadata elements are optional and keep
                // their current values.
                Node node = doc.getElementsByTagName("map").item(0);
                NodeList items = node.getChildNodes();
                // An empty element has no child text node, so the existing value is kept.
                if (items.getLength() > 0) {
                    this.map = items.item(0).getNodeValue().trim();
                }
                nodes = doc.getElementsByTagName("mapid");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.mapId = items.item(0).getNodeValue().trim();
                    }
                }
                nodes = doc.getElementsByTagName("courseid");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        // The id stored in the file replaces the one used to find it.
                        this.courseId = items.item(0).getNodeValue().trim();
                    }
                }
                nodes = doc.getElementsByTagName("username");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.username = items.item(0).getNodeValue().trim();
                    }
                }
                nodes = doc.getElementsByTagName("allowshowposition");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.allowShowPosition = Boolean.parseBoolean(items.item(0).getNodeValue().trim());
                    }
                }
                nodes = doc.getElementsByTagName("allow_pause");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.allowPause = Boolean.parseBoolean(items.item(0).getNodeValue().trim());
                    }
                }
                nodes = doc.getElementsByTagName("allow_livetracking");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.allowLiveTracking = Boolean.parseBoolean(items.item(0).getNodeValue().trim());
                    }
                }
                // racetype must be read before the two race-specific blocks below, which depend on
                // it.
                nodes = doc.getElementsByTagName("racetype");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.raceType = Integer.parseInt(items.item(0).getNodeValue().trim());
                    }
                }
                Element element;
                // These are read only for race type 2, the same condition saveToFile uses; for
                // other types the defaults or earlier values remain.
                if (this.raceType == 2) {
                    nodes = doc.getElementsByTagName("racetimelimit");
                    if (nodes.getLength() > 0) {
                        items = nodes.item(0).getChildNodes();
                        if (items.getLength() > 0) {
                            this.raceTimeLimit = Integer.parseInt(items.item(0).getNodeValue().trim());
                        }
                    }
                    nodes = doc.getElementsByTagName("racepenalty_timelimit");
                    if (nodes.getLength() > 0) {
                        items = nodes.item(0).getChildNodes();
                        if (items.getLength() > 0) {
                            this.racePenaltyTimeLimit = Integer.parseInt(items.item(0).getNodeValue().trim());
                        }
                    }
                    nodes = doc.getElementsByTagName("racepenalty_manual");
                    if (nodes.getLength() > 0) {
                        items = nodes.item(0).getChildNodes();
                        if (items.getLength() > 0) {
                            this.racePenaltyManual = Integer.parseInt(items.item(0).getNodeValue().trim());
                        }
                    }
                }
                if (this.raceType == 3) {
                    nodes = doc.getElementsByTagName("required_nb_cp");
                    if (nodes.getLength() > 0) {
                        items = nodes.item(0).getChildNodes();
                        if (items.getLength() > 0) {
                            this.requiredNbCp = Integer.parseInt(items.item(0).getNodeValue().trim());
                        }
                    }
                }
                nodes = doc.getElementsByTagName("coursesource");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.courseSource = items.item(0).getNodeValue().trim();
                    }
                }
                nodes = doc.getElementsByTagName("id_at_coursesource");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.idAtCourseSource = items.item(0).getNodeValue().trim();
                    }
                }
                nodes = doc.getElementsByTagName("start_opens");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.startOpens = items.item(0).getNodeValue().trim();
                    }
                }
                nodes = doc.getElementsByTagName("start_closes");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.startCloses = items.item(0).getNodeValue().trim();
                    }
                }
                nodes = doc.getElementsByTagName("daily_open");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.dailyOpen = items.item(0).getNodeValue().trim();
                    }
                }
                nodes = doc.getElementsByTagName("daily_close");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.dailyClose = items.item(0).getNodeValue().trim();
                    }
                }
                nodes = doc.getElementsByTagName("hide_until_start_opens");
                if (nodes.getLength() > 0) {
                    items = nodes.item(0).getChildNodes();
                    if (items.getLength() > 0) {
                        this.hideUntilStartOpens = Boolean.parseBoolean(items.item(0).getNodeValue().trim());
                    }
                }
                // The rte element and its name are required, and rteName is replaced by the file's
                // route name.
                node = doc.getElementsByTagName("rte").item(0);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    this.rteName = ((Element) ((Element) node).getElementsByTagName("name").item(0)).getChildNodes().item(0).getNodeValue().trim();
                }
                // The list is cleared before it is rebuilt so repeated loads don't pile up
                // controls; walls are cleared further down only when a maze element exists.
                this.controls.clear();
                ptNodes = doc.getElementsByTagName("rtept");
                // Hold each point's coordinates, which are passed to the marker as latitude then
                // longitude.
                double olat = 0.0d;
                double olon = 0.0d;
                for (int index = 0; index < ptNodes.getLength(); index++) {
                    node = ptNodes.item(index);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        element = (Element) node;
                        String lat = element.getAttribute("lat");
                        String lon = element.getAttribute("lon");
                        if (index > 0) {
                            float[] res = new float[2];
                            Location.distanceBetween(olat, olon, Double.parseDouble(lat), Double.parseDouble(lon), res);
                        }
                        olat = Double.parseDouble(lat);
                        olon = Double.parseDouble(lon);
                        // The name and type child elements are required; if either is missing, the
                        // cast or child access throws and the whole load fails.
                        String name = ((Element) element.getElementsByTagName("name").item(0)).getChildNodes().item(0).getNodeValue();
                        // -100000 is kept when no ele element exists; fractional elevations are
                        // truncated, e.g. 123.7 becomes 123.
                        int ele = -100000;
                        nodes = element.getElementsByTagName("ele");
                        if (nodes.getLength() > 0) {
                            Element el = (Element) nodes.item(0);
                            if (el != null) {
                                ele = (int) Double.parseDouble(el.getChildNodes().item(0).getNodeValue());
                            }
                        }
                        String type = ((Element) element.getElementsByTagName("type").item(0)).getChildNodes().item(0).getNodeValue();
                        nodes = element.getElementsByTagName("controlcode");
                        String controlCode = "";
                        if (nodes.getLength() > 0) {
                            controlCode = nodes.item(0).getChildNodes().item(0).getNodeValue();
                        }
                        // The value element is read into the sequence only for race type 2; other
                        // types leave it at 0.
                        int seq = 0;
                        if (this.raceType == 2) {
                            nodes = element.getElementsByTagName("value");
                            if (nodes.getLength() > 0) {
                                seq = Integer.parseInt(nodes.item(0).getChildNodes().item(0).getNodeValue());
                            }
                        }
                        boolean gateControl = false;
                        // Only a gatecontrol kind sets kind 1 and a scale, taken from angle, with
                        // 1000 used when angle is missing.
                        double scale = 1000.0d;
                        nodes = element.getElementsByTagName("kind");
                        if (nodes.getLength() > 0) {
                            if (nodes.item(0).getChildNodes().item(0).getNodeValue().equals("gatecontrol")) {
                                gateControl = true;
                                nodes = element.getElementsByTagName("angle");
                                if (nodes.getLength() > 0) {
                                    scale = Double.parseDouble(nodes.item(0).getChildNodes().item(0).getNodeValue());
                                }
                            }
                        }
                        // posX holds latitude and posY longitude, the same mapping saveToFile
                        // writes back.
                        ControlMarker marker = new ControlMarker(name, type, olat, olon);
                        marker.sequence = seq;
                        marker.offset = ele;
                        marker.label = controlCode;
                        if (gateControl) {
                            marker.setKind(1);
                            marker.scale = scale;
                        }
                        this.controls.add(marker);
                    }
                }
                // ele_dist and ele_profile are read as a pair, so an ele_dist without an
                // ele_profile throws and fails the load.
                nodes = doc.getElementsByTagName("ele_dist");
                if (nodes.getLength() > 0) {
                    items = ((Element) nodes.item(0)).getChildNodes();
                    this.elevationDistance = Float.parseFloat(items.item(0).getNodeValue().trim());
                    Node ele_profile = doc.getElementsByTagName("ele_profile").item(0);
                    this.elevationProfile = ((Element) ele_profile).getChildNodes().item(0).getNodeValue().trim();
                }
                nodes = doc.getElementsByTagName("maze");
                if (nodes.getLength() > 0) {
                    this.walls.clear();
                    // Attributes lats/lons give a wall's start point and late/lone its end point,
                    // matching saveToFile.
                    nodes = ((Element) nodes.item(0)).getElementsByTagName("wall");
                    for (int index2 = 0; index2 < nodes.getLength(); index2++) {
                        node = nodes.item(index2);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            element = (Element) node;
                            PointPair wall = new PointPair(new GeoPoint(Double.parseDouble(element.getAttribute("lats")), Double.parseDouble(element.getAttribute("lons"))), new GeoPoint(Double.parseDouble(element.getAttribute("late")), Double.parseDouble(element.getAttribute("lone"))));
                            this.walls.add(wall);
                        }
                    }
                }
                // Reached only after every section has parsed without an exception.
                loaded = true;
            }
        } catch (Exception ex) {
            String err = ex.getMessage();
        }
        return loaded;
    }

    /**
     * The name only picks the file when the course id is empty; otherwise the file is found by id,
     * and in both cases rteName ends up holding the route name from the file.
     */
    public final boolean loadCourse(Context context, String name) {
        this.rteName = name;
        return loadFromFile(context);
    }

    /**
     * Stores user as the username, makes sure an id exists, writes the GPX through XmlWriter,
     * whose start and end calls must balance, and then registers the course in the SharingStore.
     */
    public final void saveToFile(Context context, String user) {
        this.username = user;
        File filesdir = context.getFilesDir();
        // An empty id is replaced by a new one, which stays on this object, so the file name and
        // the store entry both carry an id.
        if (this.courseId.equals("")) {
            this.courseId = TextUtil.newId();
        }
        File gpx = new File(filesdir, "/gpsorienteering/courses/" + TextUtil.courseFileName(this.rteName, this.courseId));
        XmlWriter xml = new XmlWriter(gpx);
        // Root element with the GPX 1.1 namespace and schema location.
        xml.startElementWithAttribute("gpx", "xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"GPS_Orienteering\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"");
        xml.startElement("metadata");
        xml.writeElement("time", TextUtil.formatDateTime(new Date()));
        xml.startElement("extensions");
        xml.writeElement("map", this.map);
        xml.writeElement("mapid", this.mapId);
        xml.writeElement("courseid", this.courseId);
        xml.writeElement("racetype", Integer.toString(this.raceType));
        // Race-specific elements are written only for types 2 and 3, the same conditions
        // loadFromFile uses when reading them.
        if (this.raceType == 2) {
            xml.writeElement("racetimelimit", Integer.toString(this.raceTimeLimit));
            xml.writeElement("racepenalty_timelimit", Integer.toString(this.racePenaltyTimeLimit));
            xml.writeElement("racepenalty_manual", Integer.toString(this.racePenaltyManual));
        }
        if (this.raceType == 3) {
            xml.writeElement("required_nb_cp", Integer.toString(this.requiredNbCp));
        }
        xml.writeElement("username", this.username);
        xml.writeElement("allowshowposition", Boolean.toString(this.allowShowPosition));
        xml.writeElement("allow_pause", Boolean.toString(this.allowPause));
        xml.writeElement("allow_livetracking", Boolean.toString(this.allowLiveTracking));
        // Source and source id are written only together, and only when the source is non-empty.
        if (!this.courseSource.equals("")) {
            xml.writeElement("coursesource", this.courseSource);
            xml.writeElement("id_at_coursesource", this.idAtCourseSource);
        }
        xml.writeElement("start_opens", this.startOpens);
        xml.writeElement("start_closes", this.startCloses);
        xml.writeElement("daily_open", this.dailyOpen);
        xml.writeElement("daily_close", this.dailyClose);
        xml.writeElement("hide_until_start_opens", Boolean.toString(this.hideUntilStartOpens));
        // Closes the metadata extensions and then metadata itself.
        xml.endElement();
        xml.endElement();
        xml.startElement("rte");
        xml.writeElement("name", this.rteName);
        Iterator it = this.controls.iterator();
        while (it.hasNext()) {
            ControlMarker marker = (ControlMarker) it.next();
            // lon comes from posY and lat from posX.
            xml.startElementWithAttribute("rtept", "lon=\"" + Double.toString(marker.posY) + "\" lat=\"" + Double.toString(marker.posX) + "\"");
            xml.writeElement("name", marker.title);
            xml.writeElement("type", marker.code);
            // The no-elevation marker is left out, so a reload restores -100000 for this control.
            if (marker.offset != -100000) {
                xml.writeElement("ele", Integer.toString(marker.offset));
            }
            // Whichever of control code, gate kind or race value comes first opens the point's
            // extensions block; it is opened at most once and closed once after all three checks.
            boolean extensionsWritten = false;
            if (!marker.label.equals("")) {
                extensionsWritten = true;
                xml.startElement("extensions");
                xml.writeElement("controlcode", marker.label);
            }
            // Markers for which isPrimary is true are written as gate controls, with their scale
            // written as the angle.
            if (marker.isPrimary()) {
                if (!extensionsWritten) {
                    xml.startElement("extensions");
                }
                extensionsWritten = true;
                xml.writeElement("kind", "gatecontrol");
                xml.writeElement("angle", Double.toString(marker.scale));
            }
            if (this.raceType == 2) {
                if (!extensionsWritten) {
                    xml.startElement("extensions");
                }
                extensionsWritten = true;
                // For race type 2, markers whose type is not "Control" get their sequence reset to
                // 0 on the object itself, so saving also changes the course in memory.
                if (!marker.code.equals("Control")) {
                    marker.sequence = 0;
                }
                xml.writeElement("value", Integer.toString(marker.sequence));
            }
            if (extensionsWritten) {
                xml.endElement();
            }
            xml.endElement();
        }
        // The course-level extensions are written only when there is a profile or walls, and they
        // go inside rte before it closes.
        if (!this.elevationProfile.equals("") || this.walls.size() > 0) {
            xml.startElement("extensions");
            if (!this.elevationProfile.equals("")) {
                xml.writeElement("ele_dist", Float.toString(this.elevationDistance));
                xml.writeElement("ele_profile", this.elevationProfile);
            }
            if (this.walls.size() > 0) {
                PointPair p;
                xml.startElement("maze");
                it = this.walls.iterator();
                while (it.hasNext()) {
                    p = (PointPair) it.next();
                    xml.startElementWithAttribute("wall", "lons=\"" + p.getFirst().longitude + "\" lats=\"" + p.getFirst().latitude + "\" lone=\"" + p.getSecond().longitude + "\" late=\"" + p.getSecond().latitude + "\"");
                    xml.endElement();
                }
                xml.endElement();
            }
            xml.endElement();
        }
        // Closes rte and then gpx before the writer is closed.
        xml.endElement();
        xml.endElement();
        xml.close();
        // Adds the course id and route name as a private item and saves the store.
        SharingStore store = new SharingStore(context);
        store.addPrivateItem(8, this.courseId, this.rteName, "");
        store.save(context);
    }

    /**
     * Replaces the profile string and stores scale as the elevation distance.
     */
    public final void setElevationProfile(String profile, float scale) {
        this.elevationProfile = profile;
        this.elevationDistance = scale;
    }

    /**
     * Drops the profile, the cached samples and the distance, and marks every control as having no
     * elevation, so hasElevationData becomes false and save omits ele.
     */
    public final void clearElevation() {
        this.elevationProfile = "";
        this.elevations = null;
        this.elevationDistance = 0.0f;
        Iterator it = this.controls.iterator();
        while (it.hasNext()) {
            ((ControlMarker) it.next()).offset = -100000;
        }
    }

    public final void setMap(String name, String map_id) {
        this.map = name;
        this.mapId = map_id;
    }

    /**
     * A null argument becomes an empty vector, so walls is never null for size checks.
     */
    public final void setWalls(Vector vector) {
        if (vector == null) {
            vector = new Vector();
        }
        this.walls = vector;
    }

    /**
     * Sums only the rises between consecutive control elevations, e.g. 100, 120, 110, 130 gives 20
     * + 20 = 40; the first control only seeds ele_old, and without elevation data the result is 0.
     */
    public final int getTotalAscent() {
        int ascent = 0;
        if (hasElevationData()) {
            int ele_old = -10000;
            boolean skipFirst = true;
            Iterator it = this.controls.iterator();
            while (it.hasNext()) {
                ControlMarker marker = (ControlMarker) it.next();
                int ele = marker.offset;
                if (skipFirst) {
                    skipFirst = false;
                } else if (ele > ele_old) {
                    ascent += ele - ele_old;
                }
                ele_old = ele;
            }
        }
        return ascent;
    }

    /**
     * Sum of the rises between consecutive samples of the elevation profile; 0 without a profile.
     */
    public final int getTotalClimb() {
        int climb = 0;
        int[] samples = getElevations();
        // Example: samples 5, 8, 6, 10 give 3 + 0 + 4 = 7; a null array skips the loop.
        for (int i = 1; samples != null && i < samples.length; i++) {
            climb += Math.max(samples[i] - samples[i - 1], 0);
        }
        return climb;
    }

    /**
     * Sums the straight-line legs between consecutive controls in metres using
     * Location.distanceBetween and truncates the total to int; fewer than two controls gives 0.
     */
    public final int getTotalDistance() {
        double distance = 0.0d;
        double lat_old = 0.0d;
        double lon_old = 0.0d;
        Iterator it = this.controls.iterator();
        int pos = 0;
        while (it.hasNext()) {
            ControlMarker source = (ControlMarker) it.next();
            double dalt = 0.0d;
            // The first control only seeds the previous position.
            if (pos > 0) {
                float[] res = new float[2];
                Location.distanceBetween(lat_old, lon_old, source.posX, source.posY, res);
                dalt = (double) res[0];
                distance += dalt;
            }
            lat_old = source.posX;
            lon_old = source.posY;
            pos++;
        }
        return (int) distance;
    }

    // 0: start not yet open, 1: open, 2: start closed, 3: outside the daily opening hours
    public final int getStatusAt(Date date) {
        int status;
        // One hard-coded course id always reports 2, whatever the date.
        if (this.courseId.equals("eh3dnhc4")) {
            return 2;
        }
        long t_now = date.getTime();
        // Missing bounds default to one millisecond on each side of now, so neither comparison
        // below can trigger for them.
        long t_start = t_now - 1;
        long t_stop = t_now + 1;
        if (!this.startOpens.equals("")) {
            t_start = TextUtil.parseDateTime(this.startOpens);
        }
        if (!this.startCloses.equals("")) {
            t_stop = TextUtil.parseDateTime(this.startCloses);
        }
        if (t_now < t_start) {
            status = 0;
        } else if (t_now > t_stop) {
            status = 2;
        } else if (this.dailyOpen.equals("")) {
            status = 1;
        } else {
            // The current local time becomes seconds, e.g. 14:30:15 gives 52215; the daily times
            // have minute precision, e.g. "08:00" gives 28800.
            String ct = new SimpleDateFormat("HH:mm:ss").format(date);
            int t_curr = 0 + (Integer.parseInt(ct.substring(0, 2)) * 3600);
            t_curr += Integer.parseInt(ct.substring(3, 5)) * 60;
            t_curr += Integer.parseInt(ct.substring(6));
            int t_do = 0 + (Integer.parseInt(this.dailyOpen.substring(0, 2)) * 3600);
            t_do += Integer.parseInt(this.dailyOpen.substring(3)) * 60;
            int t_dc = 0 + (Integer.parseInt(this.dailyClose.substring(0, 2)) * 3600);
            t_dc += Integer.parseInt(this.dailyClose.substring(3)) * 60;
            // Equal opening and closing times count as open all day.
            if (t_do == t_dc) {
                status = 1;
            } else if (t_dc > t_do) {
                if (t_curr > t_do && t_curr < t_dc) {
                    status = 1;
                } else {
                    status = 3;
                }
            } else if (t_curr >= t_dc && t_curr <= t_do) {
                status = 3;
            } else {
                status = 1;
            }
        }
        return status;
    }

    /**
     * Starts at -10000 and takes the largest value over control elevations and profile samples; it
     * stays 0 when the first control has no elevation.
     */
    public final int getMaxElevation() {
        int max = 0;
        if (hasElevationData()) {
            max = -10000;
            Iterator it = this.controls.iterator();
            while (it.hasNext()) {
                ControlMarker marker = (ControlMarker) it.next();
                max = Math.max(max, marker.offset);
            }
            if (getElevations() != null) {
                for (int i = 0; i < getElevations().length; i++) {
                    max = Math.max(max, getElevations()[i]);
                }
            }
        }
        return max;
    }

    /**
     * Starts at 10000, skips controls without elevation and includes profile samples; it stays 0
     * when the first control has no elevation.
     */
    public final int getMinElevation() {
        int min = 0;
        if (hasElevationData()) {
            min = 10000;
            Iterator it = this.controls.iterator();
            while (it.hasNext()) {
                ControlMarker marker = (ControlMarker) it.next();
                if (marker.offset != -100000) {
                    min = Math.min(min, marker.offset);
                }
            }
            if (getElevations() != null) {
                for (int i = 0; i < getElevations().length; i++) {
                    min = Math.min(min, getElevations()[i]);
                }
            }
        }
        return min;
    }

    /**
     * Parses the profile once into the cached array, e.g. "12,15,9" gives {12, 15, 9}; a
     * non-integer entry throws NumberFormatException, and an empty profile returns the cached
     * field unchanged.
     */
    public final int[] getElevations() {
        if (this.elevations == null && !this.elevationProfile.equals("")) {
            String[] data = this.elevationProfile.split(",");
            this.elevations = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                this.elevations[i] = Integer.parseInt(data[i]);
            }
        }
        return this.elevations;
    }

    /**
     * With no controls this returns its starting value -89.99999999, and the other three bound
     * getters likewise return their start values.
     */
    public final double getMaxLat() {
        double max = -89.99999999d;
        Iterator it = this.controls.iterator();
        while (it.hasNext()) {
            ControlMarker source = (ControlMarker) it.next();
            if (source.posX > max) {
                max = source.posX;
            }
        }
        return max;
    }

    public final double getMinLat() {
        double min = 89.99999999d;
        Iterator it = this.controls.iterator();
        while (it.hasNext()) {
            ControlMarker marker = (ControlMarker) it.next();
            if (marker.posX < min) {
                min = marker.posX;
            }
        }
        return min;
    }

    public final double getMaxLon() {
        double max = -179.99999999d;
        Iterator it = this.controls.iterator();
        while (it.hasNext()) {
            ControlMarker marker = (ControlMarker) it.next();
            if (marker.posY > max) {
                max = marker.posY;
            }
        }
        return max;
    }

    public final double getMinLon() {
        double min = 179.99999999d;
        Iterator it = this.controls.iterator();
        while (it.hasNext()) {
            ControlMarker marker = (ControlMarker) it.next();
            if (marker.posY < min) {
                min = marker.posY;
            }
        }
        return min;
    }

    /**
     * Leaves out the first and last controls: 7 controls give 5, and fewer than 2 give 0.
     */
    public final int getInnerControlCount() {
        return Math.max(0, this.controls.size() - 2);
    }

    /**
     * Race type 3 returns the stored requirement, type 2 requires none, and every other type
     * requires all inner controls.
     */
    public final int getRequiredControlCount() {
        int innerControlCount = getInnerControlCount();
        switch (this.raceType) {
            case 0:
                return getInnerControlCount();
            case 1:
                return getInnerControlCount();
            case 2:
                return 0;
            case 3:
                return this.requiredNbCp;
            default:
                return getInnerControlCount();
        }
    }

    public final int getPenaltyManual() {
        return this.racePenaltyManual;
    }

    public final int getPenaltyTimeLimit() {
        return this.racePenaltyTimeLimit;
    }

    public final int getRaceTimeLimit() {
        return this.raceTimeLimit;
    }

    public final int getRaceType() {
        return this.raceType;
    }

    public final int getRequiredNbCp() {
        return this.requiredNbCp;
    }

    public final String getCourseSource() {
        return this.courseSource;
    }

    public final String getIdAtCourseSource() {
        return this.idAtCourseSource;
    }

    public final String getStartCloses() {
        return this.startCloses;
    }

    public final String getStartOpens() {
        return this.startOpens;
    }

    public final String getUsername() {
        return this.username;
    }

    public final void setAllowLiveTracking(boolean value) {
        this.allowLiveTracking = value;
    }

    public final void setAllowShowPosition(boolean value) {
        this.allowShowPosition = value;
    }

    public final void setAllowPause(boolean value) {
        this.allowPause = value;
    }

    /**
     * Replaces any existing id, whereas saveToFile only fills an empty one.
     */
    public final void useDefaultCourseId() {
        this.courseId = TextUtil.newId();
    }

    public final void setRteName(String value) {
        this.rteName = value;
    }

    public final void setDailyClose(String value) {
        this.dailyClose = value;
    }

    public final void setDailyOpen(String value) {
        this.dailyOpen = value;
    }

    public final void setHideUntilStartOpens(boolean value) {
        this.hideUntilStartOpens = value;
    }

    public final boolean isAllowLiveTracking() {
        return this.allowLiveTracking;
    }

    public final boolean isAllowShowPosition() {
        return this.allowShowPosition;
    }

    public final void setPenaltyManual(int value) {
        this.racePenaltyManual = value;
    }

    public final boolean isAllowPause() {
        return this.allowPause;
    }

    public final void setPenaltyTimeLimit(int value) {
        this.racePenaltyTimeLimit = value;
    }

    /**
     * Returns the live vector, so changes made through it alter this course and what saveToFile
     * writes.
     */
    public final Vector getControls() {
        return this.controls;
    }

    public final void setRaceTimeLimit(int value) {
        this.raceTimeLimit = value;
    }

    public final void setRaceType(int value) {
        this.raceType = value;
    }

    public final String getCourseId() {
        return this.courseId;
    }

    public final void setRequiredNbCp(int value) {
        this.requiredNbCp = value;
    }

    /**
     * Stores the value as startCloses, the end of the start window that getStatusAt checks.
     */
    public final void setEndMarker(String value) {
        this.startCloses = value;
    }

    public final String getRteName() {
        return this.rteName;
    }

    public final void setStartOpens(String value) {
        this.startOpens = value;
    }

    public final String getDailyClose() {
        return this.dailyClose;
    }

    public final String getDailyOpen() {
        return this.dailyOpen;
    }

    public final float getElevationDistance() {
        return this.elevationDistance;
    }

    public final String getElevationProfile() {
        return this.elevationProfile;
    }

    public final boolean isHideUntilStartOpens() {
        return this.hideUntilStartOpens;
    }

    public final String getMapId() {
        return this.mapId;
    }

    public final String getMap() {
        return this.map;
    }

    /**
     * Returns the live vector, which saveToFile writes when non-empty.
     */
    public final Vector getWalls() {
        return this.walls;
    }

    /**
     * Counts every control, including the first and last that getInnerControlCount leaves out.
     */
    public final int getControlCount() {
        return this.controls.size();
    }
}
