// Part of the stand-in for the web services the app calls (see WebStub): the Omaps map archive API
// (api.omaps.net), from data/omaps/maps.json and the image files under data/omaps/images/.
// GET /maps?latitude=&longitude=&maxDistance=<m>[&includeCopyrightHolders=true]: the maps whose centre lies
// within maxDistance, nearest first, as {"maps":[{"map":{...},"distance":m}]};
// GET /maps/<id>[?includeImages=true&includeCopyrightHolders=true]: one map; GET /maps/<id>/images/<file>.
// The first two need an ApiKey header that maps.json lists.
package webstub;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class OmapsApi {
    private OmapsApi() {
    }

    static void handle(Exchange x) throws Exception {
        JSONObject data = (JSONObject) Exchange.readJson("omaps/maps.json");
        JSONArray maps = data.getJSONArray("maps");
        String[] path = x.path.split("/");
        if (path.length == 5 && path[1].equals("maps") && path[3].equals("images")) {
            JSONObject map = find(maps, path[2]);
            if (map == null || !map.getJSONArray("images").toString().contains("\"" + path[4] + "\""))
                x.json(404, new JSONObject().put("message", "Image not found"));
            else
                x.file(new File(WebStub.data("omaps/images"), path[4]));
            return;
        }
        if (!data.getJSONArray("apiKeys").toString().contains("\"" + x.headers.get("apikey") + "\"")) {
            x.json(401, new JSONObject().put("message", "Invalid or missing ApiKey"));
        } else if (x.path.equals("/maps")) {
            double lat = Double.parseDouble(x.param("latitude")), lon = Double.parseDouble(x.param("longitude"));
            double maxDistance = Double.parseDouble(x.param("maxDistance"));
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < maps.length(); i++) {
                JSONObject map = describe(maps.getJSONObject(i), "true".equals(x.param("includeCopyrightHolders")), false);
                JSONObject center = map.getJSONObject("center");
                double distance = WebStub.distance(lat, lon, center.getDouble("latitude"), center.getDouble("longitude"));
                if (distance <= maxDistance)
                    found.add(new JSONObject().put("map", map).put("distance", Math.round(distance)));
            }
            found.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
            x.json(200, new JSONObject().put("maps", new JSONArray(found)));
        } else if (path.length == 3 && path[1].equals("maps") && find(maps, path[2]) != null) {
            x.json(200, describe(find(maps, path[2]), "true".equals(x.param("includeCopyrightHolders")),
                    "true".equals(x.param("includeImages"))));
        } else {
            x.json(404, new JSONObject().put("message", "Map not found"));
        }
    }

    private static JSONObject find(JSONArray maps, String id) throws Exception {
        for (int i = 0; i < maps.length(); i++)
            if (maps.getJSONObject(i).getString("id").equals(id))
                return maps.getJSONObject(i);
        return null;
    }

    /** A map as the API gives it: the centre of its bounding box, the format and sizes of its image files. */
    private static JSONObject describe(JSONObject entry, boolean holders, boolean images) throws Exception {
        JSONObject map = new JSONObject(entry.toString());
        JSONObject box = map.getJSONObject("zeroRotationBoundingBox");
        map.put("center", new JSONObject().put("latitude", (box.getDouble("south") + box.getDouble("north")) / 2)
                .put("longitude", (box.getDouble("west") + box.getDouble("east")) / 2));
        JSONArray files = entry.getJSONArray("images"), list = new JSONArray();
        String last = files.getString(files.length() - 1);
        map.put("imageFormat", last.substring(last.lastIndexOf('.') + 1));
        for (int i = 0; images && i < files.length(); i++) {
            try (ImageInputStream in = ImageIO.createImageInputStream(new File(WebStub.data("omaps/images"), files.getString(i)))) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                ImageReader reader = readers.next();
                reader.setInput(in);
                list.put(new JSONObject().put("url", "https://api.omaps.net/maps/" + entry.getString("id") + "/images/" + files.getString(i))
                        .put("width", reader.getWidth(0)).put("height", reader.getHeight(0)));
            }
        }
        map.remove("images");
        if (images)
            map.put("images", list);
        if (!holders)
            map.remove("copyrightHolders");
        return map;
    }
}
