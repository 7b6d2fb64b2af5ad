// Part of the stand-in for the web services the app calls (see WebStub): one request to the server and
// the answer that a service of the stand-in sets.
package webstub;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONTokener;

final class Exchange {
    final String method, path, remote;
    final Map<String, String> query, headers;
    final byte[] body;
    int status = 200;
    String type = "text/plain; charset=utf-8";
    byte[] out = new byte[0];
    String location;

    Exchange(String method, String target, Map<String, String> headers, byte[] body, String remote) {
        int mark = target.indexOf('?');
        this.method = method;
        this.path = mark < 0 ? target : target.substring(0, mark);
        this.query = decode(mark < 0 ? "" : target.substring(mark + 1));
        this.headers = headers;
        this.body = body;
        this.remote = remote;
    }

    /** The pairs of a query string or a form body, decoded. */
    static Map<String, String> decode(String pairs) {
        Map<String, String> map = new HashMap<>();
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    String param(String name) {
        return query.get(name);
    }

    Map<String, String> form() {
        return decode(new String(body, StandardCharsets.UTF_8));
    }

    /** The parts of a multipart/form-data body by name, as ISO-8859-1 text (byte for byte); a file part's name also under "<name>.filename". */
    Map<String, String> multipart() {
        String type = headers.getOrDefault("content-type", "");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split)
                continue;
            parts.put(name.group(1), part.substring(split + 4, part.length() - 2));
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (file.find())
                parts.put(name.group(1) + ".filename", file.group(1));
        }
        return parts;
    }

    static Object readJson(String name) throws IOException, JSONException {
        return new JSONTokener(new String(Files.readAllBytes(WebStub.data(name).toPath()), StandardCharsets.UTF_8)).nextValue();
    }

    void send(int status, String type, byte[] out) {
        this.status = status;
        this.type = type;
        this.out = out;
    }

    void json(int status, Object json) {
        send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    void text(int status, String text) {
        send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void file(File file) throws IOException {
        String name = file.getName();
        send(200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
    }
}
