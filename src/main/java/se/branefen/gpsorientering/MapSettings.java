package se.branefen.gpsorientering;

import com.google.firebase.database.ValueEventListener;

/**
 * Mutable bundle of per-course values with defaults: scale 100, one lap, version 1, empty name and
 * code, no punches, zero times and no listener.
 */
final class MapSettings {
    public ValueEventListener map = null;
    public int scale = 100;
    public Punch startPoint = null;
    public Punch endPoint = null;
    public long startTime = 0;
    public long endTime = 0;
    public long elapsedTime = 0;
    public int lapCount = 1;
    public String courseName = "";
    public String courseCode = "";
    public int version = 1;
}
