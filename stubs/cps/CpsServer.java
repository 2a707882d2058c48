// Stand-in for the CPS localization server (a position from an image needs the provider's maps): it reports what it received.
package cps;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpsServer {
    private static final String UPLOAD_PATH = "/localize/";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final HttpServer server;

    private CpsServer(HttpServer server) {
        this.server = server;
    }

    /** Listens on port 8080 of the loopback, where RestClient.BASE_URL points. */
    public static CpsServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext(UPLOAD_PATH, CpsServer::upload);
        server.start();
        return new CpsServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers 200 with the camera label, the fields and the image's byte count; 400 without a mapId or image. */
    private static void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps one char per byte, so the image part's length is its byte count.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        String mapId = fields.get("mapId");
        String image = fields.get("image");
        JsonObject reply = new JsonObject();
        int status = 400;
        if (mapId == null || mapId.isEmpty() || image == null) {
            reply.addProperty("error", "mapId and image are required");
        } else {
            status = 200;
            reply.addProperty("cameraLabel", exchange.getRequestURI().getPath().substring(UPLOAD_PATH.length()));
            reply.addProperty("mapId", mapId);
            reply.add("intrinsics", new Gson().fromJson(fields.get("intrinsics"), JsonObject.class));
            reply.addProperty("imageBytes", image.length());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
