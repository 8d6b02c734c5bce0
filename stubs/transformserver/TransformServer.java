// Stand-in for the app's transform servers (remote config's SERVER_URL_*), which can't be reached
// from here, and for the Cloud Storage download address of the FirebaseStorage stand-in. JDK only.
package transformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * POST (any path): the app's multipart request with the picture, the landmark fields, filter_name,
 * app_instance_id, device_lang and platform; answers the picture through the named filter as a
 * JPEG, or 400 with a message when a part is missing or unreadable or the filter is unknown.
 * GET /v0/b/{bucket}/o/{name}: a file of the storage folder given at start.
 */
public final class TransformServer {
    private static final List<String> TEXT_FIELDS = List.of(
            "eye_left_x", "eye_left_y", "eye_right_x", "eye_right_y",
            "mouth_left_x", "mouth_left_y", "mouth_right_x", "mouth_right_y",
            "filter_name", "app_instance_id", "device_lang", "platform");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer server;
    private final File storageFolder;

    public TransformServer(int port, File storageFolder) throws IOException {
        this.storageFolder = storageFolder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Query parameters such as alt and token are ignored here, so the object's bytes come
            // back where Cloud Storage, without alt=media, would answer with its metadata as JSON.
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().startsWith("/v0/b/")) {
                serveFile(exchange);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                transform(exchange);
            } else {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (BadRequest e) {
            answer(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The bucket segment is ignored and every bucket reads the one storage folder, whereas
        // Cloud Storage keeps each bucket's objects apart.
        String name = URLDecoder.decode(path.substring(path.indexOf("/o/") + 3), StandardCharsets.UTF_8);
        File file = new File(storageFolder, name);
        if (name.contains("..") || !file.isFile()) {
            answer(exchange, 404, "text/plain", ("no object " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            // Always labelled image/jpeg here, whereas Cloud Storage answers with the content type
            // stored with the object.
            answer(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
        }
    }

    private void transform(HttpExchange exchange) throws IOException, BadRequest {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
            throw new BadRequest("expected multipart/form-data with a boundary");
        }
        Map<String, byte[]> parts = parseMultipart(exchange.getRequestBody().readAllBytes(), boundary.group(1));

        byte[] picture = parts.get("picture");
        if (picture == null) throw new BadRequest("missing part: picture");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        if (image == null) throw new BadRequest("unreadable picture");
        Map<String, String> fields = new HashMap<>();
        for (String field : TEXT_FIELDS) {
            byte[] value = parts.get(field);
            if (value == null) throw new BadRequest("missing part: " + field);
            fields.put(field, new String(value, StandardCharsets.UTF_8).trim());
        }
        for (String field : TEXT_FIELDS.subList(0, 8)) {
            try {
                Float.parseFloat(fields.get(field));
            } catch (NumberFormatException e) {
                throw new BadRequest("not a number: " + field);
            }
        }

        BufferedImage result = Filters.apply(fields.get("filter_name"), image);
        if (result == null) throw new BadRequest("unknown filter: " + fields.get("filter_name"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(result, "jpg", jpeg);
        answer(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    /** Splits a multipart body into its parts' contents by the parts' names. */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) throws BadRequest {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        if (start < 0) throw new BadRequest("no multipart boundary in the body");
        while (true) {
            int partStart = start + delimiter.length;
            if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int next = indexOf(body, delimiter, partStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) throw new BadRequest("malformed multipart body");
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                // The content ends with the CRLF that comes before the next delimiter.
                int contentStart = headersEnd + 4;
                int contentEnd = Math.max(contentStart, next - 2);
                byte[] content = new byte[contentEnd - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static final class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }
}
