package se.branefen.gpsorientering;

/**
 * One GPS track point: the fix logged by RaceService and read back from a GPX track (time in ms,
 * position, the accuracy or pdop, the elevation), with what ResultMapActivity adds to draw it
 * (pixel position, speed value in km/h, lost-GPS and wall marks). LivetrackActivity keeps a
 * runner's last fixes in it too.
 */
public final class Punch {
    public long time;
    public double lat;
    public double lon;
    public int pdop;
    public double elevation;
    public float x;
    public float y;
    public float value;
    public boolean gpsLost;
    public boolean wallHit;

    public Punch(long time, double lat, double lon, int pdop, double elevation) {
        this.time = time;
        this.lat = lat;
        this.lon = lon;
        this.pdop = pdop;
        this.elevation = elevation;
    }

    public Punch(long time, double lat, double lon) {
        this(time, lat, lon, 0, 0.0);
    }
}
