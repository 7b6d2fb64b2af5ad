// Part of the stand-in for the web services the app calls (see WebStub): Strava's OAuth and API
// (www.strava.com), for the clients and athletes of data/strava/accounts.json.
// GET /oauth/mobile/authorize?client_id=&redirect_uri=&response_type=code&scope=&state=[&athlete=<username>]
// stands for the athlete's approval in the browser: it issues a code (first athlete unless named) and
// redirects to redirect_uri?state=&code=&scope=. POST /oauth/token (form) exchanges a code, once
// (grant_type authorization_code, or none), or a refresh token (grant_type refresh_token; the athletes'
// refresh_token in the data file counts as issued) for an access token valid 6 hours.
// GET /api/v3/athlete and POST /api/v3/uploads (multipart: file, name, sport_type, data_type) need a
// valid "Authorization: Bearer" token; uploads need scope activity:write and are kept under
// <webstub.store>/strava/uploads/<athlete id>/<upload id>.<data_type> with <upload id>.json; a file that
// the athlete already uploaded is answered as a duplicate. GET /avatars/<file>: the athletes' pictures.
package webstub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;

final class StravaApi {
    /** Issued codes and tokens: code or token -> {athlete id, scope, expiry in epoch seconds}. */
    private static final Map<String, String[]> codes = new HashMap<>(), refreshTokens = new HashMap<>(), accessTokens = new HashMap<>();

    private StravaApi() {
    }

    static synchronized void handle(Exchange x) throws Exception {
        JSONObject data = (JSONObject) Exchange.readJson("strava/accounts.json");
        JSONArray athletes = data.getJSONArray("athletes");
        if (x.path.equals("/oauth/mobile/authorize") || x.path.equals("/oauth/authorize")) {
            JSONObject client = client(data, x.param("client_id"), null);
            String redirect = x.param("redirect_uri");
            if (client == null || redirect == null || !"code".equals(x.param("response_type"))
                    || !client.getString("callback_domain").equals(URI.create(redirect).getHost())) {
                x.json(400, error("Bad Request", "Application", "redirect_uri", "invalid"));
                return;
            }
            // The athlete parameter belongs to this stub, not to Strava's authorize endpoint; a
            // name that matches no athlete falls back to the first one without an error.
            JSONObject athlete = athletes.getJSONObject(0);
            for (int i = 0; i < athletes.length(); i++)
                if (athletes.getJSONObject(i).getString("username").equals(x.param("athlete")))
                    athlete = athletes.getJSONObject(i);
            String code = UUID.randomUUID().toString().replace("-", "");
            String scope = x.query.getOrDefault("scope", "read");
            codes.put(code, new String[] {athlete.getString("id"), scope, "0"});
            x.location = redirect + (redirect.contains("?") ? "&" : "?") + "state=" + encode(x.query.getOrDefault("state", ""))
                    + "&code=" + code + "&scope=" + encode(scope);
            x.text(302, "");
        } else if (x.path.equals("/oauth/token") && x.method.equals("POST")) {
            Map<String, String> form = x.form();
            if (client(data, form.get("client_id"), form.get("client_secret")) == null) {
                x.json(401, error("Bad Request", "Application", "client_id", "invalid"));
                return;
            }
            boolean refresh = "refresh_token".equals(form.get("grant_type"));
            String[] grant = refresh ? refreshGrant(athletes, form.get("refresh_token")) : codes.remove(form.get("code"));
            // A form without grant_type is taken as a code exchange here, while Strava's token
            // endpoint requires grant_type.
            if (grant == null || !refresh && form.containsKey("grant_type") && !"authorization_code".equals(form.get("grant_type"))) {
                x.json(400, error("Bad Request", refresh ? "RefreshToken" : "AuthorizationCode", refresh ? "refresh_token" : "code", "invalid"));
                return;
            }
            String refreshToken = refresh ? form.get("refresh_token") : UUID.randomUUID().toString().replace("-", "");
            refreshTokens.put(refreshToken, grant);
            String accessToken = UUID.randomUUID().toString().replace("-", "");
            long expires = System.currentTimeMillis() / 1000 + 21600;
            accessTokens.put(accessToken, new String[] {grant[0], grant[1], Long.toString(expires)});
            JSONObject answer = new JSONObject().put("token_type", "Bearer").put("expires_at", expires).put("expires_in", 21600)
                    .put("refresh_token", refreshToken).put("access_token", accessToken);
            x.json(200, refresh ? answer : answer.put("athlete", athlete(athletes, grant[0])));
        } else if (x.path.startsWith("/avatars/")) {
            x.file(new File(WebStub.data("strava"), new File(x.path).getName()));
        } else {
            String auth = x.headers.getOrDefault("authorization", "");
            String[] token = accessTokens.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
            if (token == null || Long.parseLong(token[2]) < System.currentTimeMillis() / 1000) {
                x.json(401, error("Authorization Error", "Athlete", "access_token", "invalid"));
            } else if (x.path.equals("/api/v3/athlete") && x.method.equals("GET")) {
                x.json(200, athlete(athletes, token[0]));
            } else if (x.path.equals("/api/v3/uploads") && x.method.equals("POST")) {
                if (!Arrays.asList(token[1].split(",")).contains("activity:write"))
                    x.json(401, error("Authorization Error", "AccessToken", "activity:write_permission", "missing"));
                else
                    upload(x, token[0]);
            } else {
                x.json(404, error("Record Not Found", "resource", "path", "invalid"));
            }
        }
    }

    private static void upload(Exchange x, String athleteId) throws Exception {
        Map<String, String> parts = x.multipart();
        String type = parts.getOrDefault("data_type", "");
        if (!parts.containsKey("file") || !type.matches("(gpx|tcx|fit)(\\.gz)?")) {
            x.json(400, error("Bad Request", "Upload", parts.containsKey("file") ? "data_type" : "file", "invalid"));
            return;
        }
        byte[] file = parts.get("file").getBytes(StandardCharsets.ISO_8859_1);
        File folder = new File(WebStub.store(), "strava/uploads/" + athleteId);
        folder.mkdirs();
        String[] kept = folder.list((dir, name) -> name.endsWith(".json"));
        // Upload ids count up from 1001 in each athlete's folder, and activity ids are 9000000
        // more, so two athletes' uploads can share an id; Strava's ids are unique across athletes.
        long id = 1000 + kept.length + 1;
        String error = null;
        for (String name : kept) {
            JSONObject earlier = new JSONObject(new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8));
            File bytes = new File(folder, earlier.getLong("id") + "." + earlier.getString("data_type"));
            if (earlier.isNull("error") && Arrays.equals(file, Files.readAllBytes(bytes.toPath())))
                error = parts.getOrDefault("file.filename", "file") + " duplicate of activity " + earlier.getLong("activity_id");
        }
        // Only a plain gpx upload is parsed, and only checked for trkpt elements; tcx, fit and
        // gzipped files are accepted whatever their bytes, while Strava processes every format it
        // takes and can reject any of them.
        if (error == null && type.equals("gpx")) {
            try {
                if (DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(file))
                        .getElementsByTagName("trkpt").getLength() == 0)
                    error = "The file has no track points.";
            } catch (Exception e) {
                error = "Improperly formatted data.";
            }
        }
        // The answer is final at once, ready with an activity_id or failed. Strava instead answers
        // while the upload is still being processed and reports the outcome through GET
        // /api/v3/uploads/<id>, a path that gets 404 from this stub.
        JSONObject answer = new JSONObject().put("id", id).put("id_str", Long.toString(id))
                .put("external_id", parts.getOrDefault("file.filename", "")).put("error", error == null ? JSONObject.NULL : error)
                .put("status", error == null ? "Your activity is ready." : "There was an error processing your activity.")
                .put("activity_id", error == null ? (Object) (id + 9000000) : JSONObject.NULL);
        Files.write(new File(folder, id + "." + type).toPath(), file);
        Files.write(new File(folder, id + ".json").toPath(), answer.put("name", text(parts, "name"))
                .put("sport_type", text(parts, "sport_type")).put("data_type", type).toString().getBytes(StandardCharsets.UTF_8));
        answer.remove("name");
        answer.remove("sport_type");
        answer.remove("data_type");
        x.json(201, answer);
    }

    private static String text(Map<String, String> parts, String name) {
        return new String(parts.getOrDefault(name, "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static JSONObject client(JSONObject data, String id, String secret) throws Exception {
        JSONArray clients = data.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            if (client.getString("client_id").equals(id) && (secret == null || client.getString("client_secret").equals(secret)))
                return client;
        }
        return null;
    }

    private static String[] refreshGrant(JSONArray athletes, String token) throws Exception {
        for (int i = 0; i < athletes.length(); i++) {
            JSONObject athlete = athletes.getJSONObject(i);
            if (athlete.optString("refresh_token").equals(token))
                return new String[] {athlete.getString("id"), athlete.getString("scope"), "0"};
        }
        return refreshTokens.get(token);
    }

    private static JSONObject athlete(JSONArray athletes, String id) throws Exception {
        for (int i = 0; i < athletes.length(); i++) {
            JSONObject athlete = new JSONObject(athletes.getJSONObject(i).toString());
            if (athlete.getString("id").equals(id)) {
                String avatar = "https://www.strava.com/avatars/" + athlete.remove("avatar");
                athlete.remove("refresh_token");
                athlete.remove("scope");
                return athlete.put("resource_state", 2).put("profile_medium", avatar).put("profile", avatar);
            }
        }
        return null;
    }

    private static JSONObject error(String message, String resource, String field, String code) throws Exception {
        return new JSONObject().put("message", message).put("errors",
                new JSONArray().put(new JSONObject().put("resource", resource).put("field", field).put("code", code)));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
