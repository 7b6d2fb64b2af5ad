// Part of the stand-in for the web services the app calls (see WebStub): Google's elevation API in its
// XML form, GET maps.googleapis.com/maps/api/elevation/xml?locations=lat,lng|...&key= or
// ?path=lat,lng|...&samples=n&key= (n points spaced evenly along the path, both ends included).
// Heights are interpolated (bilinear) from the grid in data/elevation/grid.json, whose keys it accepts.
package webstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers an elevation request with XML built from a fixed local grid rather than survey data:
 * points come from locations or are sampled along path, each height is bilinearly interpolated,
 * and a request that fails the key, count or parameter checks gets a status with no results.
 */
final class ElevationApi {
    private ElevationApi() {
    }

    static void handle(Exchange x) throws Exception {
        if (!x.path.equals("/maps/api/elevation/xml")) {
            x.text(404, "Not Found");
            return;
        }
        JSONObject grid = (JSONObject) Exchange.readJson("elevation/grid.json");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n");
        List<double[]> points = null;
        String status = "INVALID_REQUEST";
        if (x.param("key") == null || !grid.getJSONArray("keys").toString().contains("\"" + x.param("key") + "\"")) {
            status = "REQUEST_DENIED";
        } else if (x.param("locations") != null) {
            points = parse(x.param("locations"));
        } else if (x.param("path") != null && x.param("samples") != null) {
            points = sample(parse(x.param("path")), Integer.parseInt(x.param("samples")));
        }
        if (points != null && !points.isEmpty() && points.size() <= 512)
            status = "OK";
        xml.append(" <status>").append(status).append("</status>\n");
        double step = grid.getDouble("step");
        for (int i = 0; status.equals("OK") && i < points.size(); i++) {
            double[] p = points.get(i);
            // Resolution is the grid step turned from degrees to metres (111320 per degree) and is
            // the same for every point, whereas the real API reports each point's own resolution.
            xml.append(String.format(Locale.ROOT, " <result>\n  <location>\n   <lat>%.7f</lat>\n   <lng>%.7f</lng>\n  </location>\n"
                    + "  <elevation>%.7f</elevation>\n  <resolution>%.6f</resolution>\n </result>\n",
                    p[0], p[1], height(grid, p[0], p[1]), step * 111320));
        }
        x.send(200, "application/xml; charset=UTF-8", xml.append("</ElevationResponse>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static List<double[]> parse(String points) {
        List<double[]> list = new ArrayList<>();
        for (String point : points.split("\\|")) {
            String[] latLng = point.split(",");
            list.add(new double[] {Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])});
        }
        return list;
    }

    /** count points spaced evenly by distance along the path; null for a count out of 1..512. */
    private static List<double[]> sample(List<double[]> path, int count) {
        if (count < 1 || count > 512)
            return null;
        double[] along = new double[path.size()];
        for (int i = 1; i < path.size(); i++)
            along[i] = along[i - 1] + WebStub.distance(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
        List<double[]> samples = new ArrayList<>();
        int segment = 0;
        for (int k = 0; k < count; k++) {
            double d = count == 1 ? 0 : along[along.length - 1] * k / (count - 1);
            while (segment < path.size() - 2 && along[segment + 1] < d)
                segment++;
            if (path.size() == 1) {
                samples.add(path.get(0));
                continue;
            }
            double length = along[segment + 1] - along[segment];
            double t = length == 0 ? 0 : Math.min(1, (d - along[segment]) / length);
            double[] a = path.get(segment), b = path.get(segment + 1);
            samples.add(new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
        }
        return samples;
    }

    /** The grid's height at a position, interpolated between the four grid points around it (edges extended). */
    private static double height(JSONObject grid, double lat, double lon) throws Exception {
        JSONArray rows = grid.getJSONArray("heights");
        double step = grid.getDouble("step");
        double r = Math.max(0, Math.min(rows.length() - 1, (lat - grid.getDouble("south")) / step));
        double c = Math.max(0, Math.min(rows.getJSONArray(0).length() - 1, (lon - grid.getDouble("west")) / step));
        int r0 = (int) r, c0 = (int) c;
        int r1 = Math.min(r0 + 1, rows.length() - 1), c1 = Math.min(c0 + 1, rows.getJSONArray(0).length() - 1);
        double south = rows.getJSONArray(r0).getDouble(c0) * (1 - (c - c0)) + rows.getJSONArray(r0).getDouble(c1) * (c - c0);
        double north = rows.getJSONArray(r1).getDouble(c0) * (1 - (c - c0)) + rows.getJSONArray(r1).getDouble(c1) * (c - c0);
        return south * (1 - (r - r0)) + north * (r - r0);
    }
}
