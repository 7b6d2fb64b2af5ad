/*
 * Keeps punches in the order addPunch appends them, beside four public status flags that all start
 * false and can be set directly.
 */
package app.mapimport;

import java.util.Vector;

import se.branefen.gpsorientering.Punch;

public final class PunchLog {

    public boolean started;
    public boolean finished;
    public boolean gpsLost;
    public boolean wallHit;
    public Vector<Punch> punches;

    public PunchLog() {
        this.started = false;
        this.finished = false;
        this.gpsLost = false;
        this.wallHit = false;
        this.punches = new Vector();
    }

    public final void addPunch(Punch punch) {
        this.punches.add(punch);
    }
}
