package model;

/**
 * One live-tracking event that RaceService publishes under live_tracking/<course>/<runner>/events:
 * a punch (control type and name, manual and forced marks) or a plain event such as "pause",
 * "resume" or "abort", at a time in ms.
 */
public final class LiveEvent {
    public final String eventType;
    public final long time;
    public String cpType = "";
    public String cpName = "";
    public boolean manual;
    public boolean forced;

    public LiveEvent(String eventType, long time) {
        this.eventType = eventType;
        this.time = time;
    }

    public LiveEvent(long time, String cpType, String cpName, boolean manual, boolean forced) {
        this("punch", time);
        this.cpType = cpType;
        this.cpName = cpName;
        this.manual = manual;
        this.forced = forced;
    }
}
