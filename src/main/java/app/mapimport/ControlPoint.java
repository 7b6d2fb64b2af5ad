package app.mapimport;

import java.util.Vector;

/**
 * One leg of a route as ResultMapActivity draws it: its track points in time order (Punch), the
 * leg's active and valid marks from RouteRecord, and the punch radius in metres.
 */
public final class ControlPoint {
    public Vector points = new Vector();
    public boolean active;
    public boolean valid;
    public int radius;
}
