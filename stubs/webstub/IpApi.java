// Part of the stand-in for the web services the app calls (see WebStub): ip-api.com's country lookup.
// GET /json answers the place of the caller's address from the networks in data/ipapi/networks.json
// (the caller is 127.0.0.1 unless the system property webstub.clientip names the device's address),
// or {"status":"fail"} for an address in none of them.
package webstub;

import org.json.JSONArray;
import org.json.JSONObject;

final class IpApi {
    private IpApi() {
    }

    static void handle(Exchange x) throws Exception {
        if (!x.path.equals("/json")) {
            x.json(404, new JSONObject().put("status", "fail").put("message", "invalid query"));
            return;
        }
        String address = System.getProperty("webstub.clientip", x.remote);
        JSONArray networks = (JSONArray) Exchange.readJson("ipapi/networks.json");
        for (int i = 0; i < networks.length(); i++) {
            JSONObject network = networks.getJSONObject(i);
            String[] cidr = network.getString("network").split("/");
            int bits = Integer.parseInt(cidr[1]);
            long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
            if (address.matches("[0-9.]+") && (toLong(address) & mask) == (toLong(cidr[0]) & mask)) {
                JSONObject answer = new JSONObject().put("status", "success");
                for (String key : new String[] {"country", "countryCode", "region", "regionName", "city", "zip", "lat", "lon",
                        "timezone", "isp", "org", "as"})
                    answer.put(key, network.opt(key));
                x.json(200, answer.put("query", address));
                return;
            }
        }
        x.json(200, new JSONObject().put("status", "fail").put("message", "reserved range").put("query", address));
    }

    private static long toLong(String address) {
        long value = 0;
        for (String part : address.split("\\."))
            value = value * 256 + Integer.parseInt(part);
        return value;
    }
}
