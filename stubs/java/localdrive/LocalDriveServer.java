/*
 * Stand-in for Google Drive, which cannot be reached here: a small HTTP server on this machine that
 * answers the Drive v3 REST calls of the app's sync (SynchronizerService) as the served Drive
 * client makes them: files list (the queries "'ID' in parents" and "not trashed"), get (metadata,
 * or the content with alt=media), create and update (metadata, or with content by resumable
 * upload; addParents, removeParents, trashed), the changes start page token and the changes list.
 * The files are kept in a folder: <id>.json holds a file's metadata, <id> its content,
 * changes.log one changed file id per line, root the id of the root folder ("My Drive").
 * The app's Drive client reaches it through the "Drive Root URL" setting.
 * Run alone: java localdrive.LocalDriveServer FOLDER [PORT]
 */
package localdrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class LocalDriveServer implements HttpHandler {
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final File folder;
    private final HttpServer server;
    private final String rootId;
    /** Metadata of every file by id, in the order they were created. */
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    /** Ids of the changed files, one per change; a page token is a position in it. */
    private final List<String> changes = new ArrayList<>();
    /** Resumable uploads in progress: the file (null id for a new one), its metadata and the bytes so far. */
    private final Map<String, Upload> uploads = new HashMap<>();
    /** The root URL as the client of the request in hand reached it: the base of the links given back. */
    private String base;

    private static final class Upload {
        String fileId;
        JsonObject metadata;
        Map<String, String> query;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    /** Serves the files kept in folder on 127.0.0.1 and the port (0: any free one). */
    public LocalDriveServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        File[] stored = folder.listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : stored) {
            JsonObject metadata = JsonParser.parseString(read(file)).getAsJsonObject();
            files.put(metadata.get("id").getAsString(), metadata);
        }
        File log = new File(folder, "changes.log");
        if (log.exists()) {
            changes.addAll(Files.readAllLines(log.toPath(), StandardCharsets.UTF_8));
        }
        File root = new File(folder, "root");
        if (root.exists()) {
            rootId = read(root);
        } else {
            rootId = newId();
            JsonObject metadata = new JsonObject();
            metadata.addProperty("id", rootId);
            metadata.addProperty("name", "My Drive");
            metadata.addProperty("mimeType", FOLDER);
            metadata.addProperty("modifiedTime", Instant.now().toString());
            metadata.addProperty("trashed", false);
            files.put(rootId, metadata);
            save(rootId, null);
            Files.write(root.toPath(), rootId.getBytes(StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The root URL that the Drive client is given: http://127.0.0.1:PORT/ */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LocalDriveServer server = new LocalDriveServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Drive Root URL: " + server.getRootUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // The client sends PATCH as POST with this header, since its transport has no PATCH.
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) {
                method = exchange.getRequestMethod();
            }
            String path = exchange.getRequestURI().getPath();
            // Media downloads come to /download/drive/v3/files/ID?alt=media.
            if (path.startsWith("/download/")) {
                path = path.substring("/download".length());
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = in.readAllBytes();
            synchronized (this) {
                base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                route(exchange, method, path, query, body);
            }
        } catch (NoSuchElementException e) {
            sendError(exchange, 404, e.getMessage());
        } catch (RuntimeException e) {
            sendError(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body)
            throws IOException {
        String files = "/drive/v3/files";
        String uploads = "/upload/drive/v3/files";
        if (path.equals(files) && method.equals("GET")) {
            sendJson(exchange, 200, listFiles(query));
        } else if (path.equals(files) && method.equals("POST")) {
            sendJson(exchange, 200, create(json(body), null));
        } else if (path.startsWith(files + "/") && method.equals("GET")) {
            String id = path.substring(files.length() + 1);
            JsonObject metadata = find(id);
            if ("media".equals(query.get("alt"))) {
                send(exchange, 200, metadata.get("mimeType").getAsString(), Files.readAllBytes(new File(folder, id).toPath()));
            } else {
                sendJson(exchange, 200, metadata);
            }
        } else if (path.startsWith(files + "/") && method.equals("PATCH")) {
            sendJson(exchange, 200, update(path.substring(files.length() + 1), json(body), query, null));
        } else if (path.equals("/drive/v3/changes/startPageToken") && method.equals("GET")) {
            JsonObject token = new JsonObject();
            token.addProperty("kind", "drive#startPageToken");
            token.addProperty("startPageToken", String.valueOf(changes.size()));
            sendJson(exchange, 200, token);
        } else if (path.equals("/drive/v3/changes") && method.equals("GET")) {
            sendJson(exchange, 200, listChanges(query));
        } else if (path.startsWith(uploads) && query.containsKey("upload_id") && method.equals("PUT")) {
            receive(exchange, query.get("upload_id"), body);
        } else if (path.startsWith(uploads) && "resumable".equals(query.get("uploadType"))
                && (method.equals("POST") || method.equals("PATCH"))) {
            // Starts a resumable upload; the content follows in PUTs to the session's address.
            Upload upload = new Upload();
            upload.fileId = path.equals(uploads) ? null : find(path.substring(uploads.length() + 1)).get("id").getAsString();
            upload.metadata = json(body);
            upload.query = query;
            String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (type != null && !upload.metadata.has("mimeType")) {
                upload.metadata.addProperty("mimeType", type);
            }
            String session = UUID.randomUUID().toString();
            this.uploads.put(session, upload);
            exchange.getResponseHeaders().set("Location", base + uploads.substring(1) + "?uploadType=resumable&upload_id=" + session);
            send(exchange, 200, "application/json", new byte[0]);
        } else if (path.startsWith("/icons/") && method.equals("GET")) {
            send(exchange, 200, "image/png", icon(path.substring("/icons/".length())));
        } else {
            sendError(exchange, 404, "No such call: " + method + " " + path);
        }
    }

    /** Files that match the query ("'ID' in parents", "not trashed", "trashed = true|false", joined by "and"), a page at a time. */
    private JsonObject listFiles(Map<String, String> query) {
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject file : files.values()) {
            if (!file.get("id").getAsString().equals(rootId) && matches(file, query.get("q"))) {
                matches.add(file);
            }
        }
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(start + size, matches.size()); i++) {
            page.add(matches.get(i));
        }
        result.add("files", page);
        if (start + size < matches.size()) {
            result.addProperty("nextPageToken", String.valueOf(start + size));
        }
        return result;
    }

    private boolean matches(JsonObject file, String q) {
        if (q == null) {
            return true;
        }
        for (String term : q.trim().split("\\s+and\\s+")) {
            term = term.trim();
            boolean trashed = file.get("trashed").getAsBoolean();
            if (term.equals("not trashed") || term.equals("trashed = false")) {
                if (trashed) {
                    return false;
                }
            } else if (term.equals("trashed = true")) {
                if (!trashed) {
                    return false;
                }
            } else if (term.matches("'[^']*' in parents")) {
                String parent = resolve(term.substring(1, term.indexOf('\'', 1)));
                if (!file.has("parents") || !file.getAsJsonArray("parents").contains(new JsonPrimitive(parent))) {
                    return false;
                }
            } else {
                throw new IllegalArgumentException("Invalid query: " + term);
            }
        }
        return true;
    }

    /** The files changed since the page token, each once in its latest state. */
    private JsonObject listChanges(Map<String, String> query) {
        int start = Integer.parseInt(query.get("pageToken"));
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        LinkedHashSet<String> changed = new LinkedHashSet<>();
        int end = start;
        for (; end < changes.size() && changed.size() < size; end++) {
            changed.remove(changes.get(end));
            changed.add(changes.get(end));
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#changeList");
        JsonArray list = new JsonArray();
        for (String id : changed) {
            JsonObject change = new JsonObject();
            change.addProperty("kind", "drive#change");
            change.addProperty("changeType", "file");
            change.addProperty("fileId", id);
            change.addProperty("removed", false);
            change.add("file", files.get(id));
            list.add(change);
        }
        result.add("changes", list);
        if (end < changes.size()) {
            result.addProperty("nextPageToken", String.valueOf(end));
        } else {
            result.addProperty("newStartPageToken", String.valueOf(end));
        }
        return result;
    }

    /** Stores a new file under its parents (the root when none are given) with the content, if any. */
    private JsonObject create(JsonObject request, byte[] content) throws IOException {
        JsonObject file = new JsonObject();
        String id = newId();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("name", request.has("name") ? request.get("name").getAsString() : "Untitled");
        file.addProperty("mimeType", request.has("mimeType") ? request.get("mimeType").getAsString() : "application/octet-stream");
        file.addProperty("trashed", false);
        JsonArray parents = new JsonArray();
        if (request.has("parents")) {
            for (JsonElement parent : request.getAsJsonArray("parents")) {
                parents.add(find(parent.getAsString()).get("id").getAsString());
            }
        } else {
            parents.add(rootId);
        }
        file.add("parents", parents);
        files.put(id, file);
        return update(id, request, new HashMap<>(), content == null && !file.get("mimeType").getAsString().equals(FOLDER) ? new byte[0] : content);
    }

    /** Applies the metadata given, moves the file between parents, and replaces its content if given. */
    private JsonObject update(String id, JsonObject request, Map<String, String> query, byte[] content) throws IOException {
        JsonObject file = find(id);
        id = file.get("id").getAsString();
        for (String key : new String[]{"name", "mimeType", "description", "trashed"}) {
            if (request.has(key)) {
                file.add(key, request.get(key));
            }
        }
        file.addProperty("iconLink", base + "icons/" + file.get("mimeType").getAsString());
        JsonArray parents = file.getAsJsonArray("parents");
        if (query.containsKey("removeParents")) {
            for (String parent : query.get("removeParents").split(",")) {
                parents.remove(new JsonPrimitive(resolve(parent)));
            }
        }
        if (query.containsKey("addParents")) {
            for (String parent : query.get("addParents").split(",")) {
                parents.add(find(parent).get("id").getAsString());
            }
        }
        // A time given is kept; otherwise the change is dated now.
        String time = request.has("modifiedTime") ? request.get("modifiedTime").getAsString() : Instant.now().toString();
        file.addProperty("modifiedTime", OffsetDateTime.parse(time).toInstant().toString());
        save(id, content);
        changes.add(id);
        Files.write(new File(folder, "changes.log").toPath(), (id + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return file;
    }

    /** One PUT of a resumable upload: the bytes are added; the last one stores the file. */
    private void receive(HttpExchange exchange, String session, byte[] body) throws IOException {
        Upload upload = uploads.get(session);
        if (upload == null) {
            throw new NoSuchElementException("Upload session not found: " + session);
        }
        upload.content.write(body);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? String.valueOf(body.length) : range.substring(range.lastIndexOf('/') + 1);
        long received = upload.content.size();
        if (!total.equals("*") && Long.parseLong(total) == received) {
            uploads.remove(session);
            byte[] content = upload.content.toByteArray();
            sendJson(exchange, 200, upload.fileId == null ? create(upload.metadata, content)
                    : update(upload.fileId, upload.metadata, upload.query, content));
        } else {
            if (received > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
            }
            send(exchange, 308, "text/plain", new byte[0]);
        }
    }

    private JsonObject find(String id) {
        JsonObject file = files.get(resolve(id));
        if (file == null) {
            throw new NoSuchElementException("File not found: " + id);
        }
        return file;
    }

    private String resolve(String id) {
        return id.equals("root") ? rootId : id;
    }

    private void save(String id, byte[] content) throws IOException {
        Files.write(new File(folder, id + ".json").toPath(), files.get(id).toString().getBytes(StandardCharsets.UTF_8));
        if (content != null) {
            Files.write(new File(folder, id).toPath(), content);
        }
    }

    /** A 16-pixel square in a colour of the MIME type. */
    private static byte[] icon(String mimeType) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(mimeType.hashCode() & 0xffffff);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JsonObject json(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                result.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Errors in the form Google's services give them, which the client reads into its exception. */
    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        sendJson(exchange, code, json);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
