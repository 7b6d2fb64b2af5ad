package se.branefen.gpsorientering;

import app.mapimport.CourseData;
import o2.MapInfo;

final class MapSettings {
    public MapInfo map = null;
    public int scale = 100;
    public CourseData startPoint = null;
    public CourseData endPoint = null;
    public long startTime = 0;
    public long endTime = 0;
    public long elapsedTime = 0;
    public int lapCount = 1;
    public String courseName = "";
    public String courseCode = "";
    public int version = 1;
}
