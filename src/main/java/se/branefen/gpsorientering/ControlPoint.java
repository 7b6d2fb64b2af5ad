package se.branefen.gpsorientering;

public final class ControlPoint
{
    /** The unique identifier of the control point. */
    int id;
    /** The id of the control point followed by its name. */
    String name;
    /** The latitude of the control point. */
    double latitude;
    /** The longitude of the control point. */
    double longitude;

    /**
     * Expects at least four space-separated fields: id, name, latitude, longitude. For example,
     * "31 Lake 59.3 18.1" gives id 31 and name "31 Lake". The name cannot contain spaces. Fewer
     * fields throw ArrayIndexOutOfBoundsException, and non-numeric fields throw
     * NumberFormatException.
     */
    public ControlPoint(String courseLine)
    {
        String lineElement[];
        lineElement = courseLine.split(" ");
        id = Integer.parseInt(lineElement[0]);
        name = lineElement[0] + " " + lineElement[1];
        latitude = Double.parseDouble(lineElement[2]);
        longitude = Double.parseDouble(lineElement[3]);
    }
}
