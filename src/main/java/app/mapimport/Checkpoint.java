package app.mapimport;

/**
 * Summary of one result as ResultCache keeps it in resultcache.xml and CourseResults reads it from
 * the server: who ran, the score and time (ms), the result file and id, the course, and how the
 * race went.
 */
public final class Checkpoint {
    public String username;
    public int score;
    public long time;
    public String fileName;
    public String resultId;
    public String courseName;
    public String courseId;
    public int raceType;
    public int courseLength;
    public int nbCheckpoints;
    public String mapName;
    public boolean manualPunch;
    public boolean forcedPunch;
    public boolean pausedRace;
    public boolean aborted;
    public boolean usedSupport;
    public String startTime;

    public Checkpoint(String username, int score, long time, String fileName, String resultId,
            String courseName, String courseId, int raceType, int courseLength, int nbCheckpoints,
            String mapName, boolean manualPunch, boolean forcedPunch, boolean pausedRace,
            boolean aborted, boolean usedSupport, String startTime) {
        this.username = username;
        this.score = score;
        this.time = time;
        this.fileName = fileName;
        this.resultId = resultId;
        this.courseName = courseName;
        this.courseId = courseId;
        this.raceType = raceType;
        this.courseLength = courseLength;
        this.nbCheckpoints = nbCheckpoints;
        this.mapName = mapName;
        this.manualPunch = manualPunch;
        this.forcedPunch = forcedPunch;
        this.pausedRace = pausedRace;
        this.aborted = aborted;
        this.usedSupport = usedSupport;
        this.startTime = startTime;
    }
}
