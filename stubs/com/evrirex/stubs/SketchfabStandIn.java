/*
 * Stand-in for the Sketchfab API, which can't be reached here: a small HTTP server on 127.0.0.1
 * that takes the model uploads that ModelsSharing posts and answers their processing status.
 * An upload is kept in memory; its status is SUCCEEDED when its zip archive holds an .obj file
 * with at least one face, FAILED otherwise. Point the app at it with the system property
 * evrirex.sketchfab.api=http://127.0.0.1:PORT/v2/models. Run it alone with
 *   mvn -B -q test-compile && mvn -B -q exec:java -Dexec.classpathScope=test
 *       -Dexec.mainClass=com.evrirex.stubs.SketchfabStandIn -Dexec.args="PORT TOKEN"
 */
package com.evrirex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Answers every request under /v2/models through handle: a POST to that exact path goes to upload,
 * which parses the multipart form, checks its token field and stores the modelFile bytes in a
 * concurrent map under a fresh uid of 32 hex characters, while a GET on /v2/models/{uid}/status
 * checks the token query parameter first and then reads the stored zip again on each call. Any
 * other request gets a 404. Each reply is a JSON object with a single key, and a model's status is
 * settled as soon as it is uploaded, with no pending or processing stage in between.
 */
public class SketchfabStandIn {
    public static final String API_PROPERTY = "evrirex.sketchfab.api";
    private static final String MODELS_PATH = "/v2/models";
    private static final Pattern STATUS_PATH = Pattern.compile(MODELS_PATH + "/([^/]+)/status");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer mServer;
    private final String mToken;
    private final Map<String, byte[]> mArchives = new ConcurrentHashMap<>();

    public SketchfabStandIn(int port, String token) throws IOException {
        mToken = token;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(MODELS_PATH, this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        SketchfabStandIn standIn = new SketchfabStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Sketchfab stand-in: " + API_PROPERTY + "=" + standIn.modelsUrl());
    }

    public String modelsUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + MODELS_PATH;
    }

    /** The uid of every upload taken. */
    public Set<String> uids() {
        return mArchives.keySet();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher status = STATUS_PATH.matcher(path);
            if (exchange.getRequestMethod().equals("POST") && path.equals(MODELS_PATH)) {
                upload(exchange);
            } else if (exchange.getRequestMethod().equals("GET") && status.matches()) {
                status(exchange, status.group(1));
            } else {
                answer(exchange, 404, "detail", "Not found.");
            }
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = parseMultipart(exchange);
        byte[] token = form.get("token");
        if (token == null || !new String(token, StandardCharsets.UTF_8).equals(mToken)) {
            answer(exchange, 401, "detail", "Invalid token.");
        } else if (!form.containsKey("modelFile")) {
            answer(exchange, 400, "detail", "modelFile is required.");
        } else {
            String uid = UUID.randomUUID().toString().replace("-", "");
            mArchives.put(uid, form.get("modelFile"));
            answer(exchange, 201, "uid", uid);
        }
    }

    private void status(HttpExchange exchange, String uid) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String token = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("token=")) {
                token = URLDecoder.decode(pair.substring(6), "UTF-8");
            }
        }
        byte[] archive = mArchives.get(uid);
        if (!mToken.equals(token)) {
            answer(exchange, 401, "error", "Invalid token.");
        } else if (archive == null) {
            answer(exchange, 404, "error", "No model " + uid + ".");
        } else {
            answer(exchange, 200, "processing", holdsObjWithFace(archive) ? "SUCCEEDED" : "FAILED");
        }
    }

    /** The form's fields by name; a file field holds the file's bytes. */
    private static Map<String, byte[]> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return form;
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            Matcher name = PART_NAME.matcher(part.substring(0, headerEnd));
            if (name.find()) {
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                form.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    private static boolean holdsObjWithFace(byte[] archive) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().toLowerCase().endsWith(".obj")) {
                    BufferedReader lines = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
                    for (String line; (line = lines.readLine()) != null; ) {
                        if (line.startsWith("f ")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static void answer(HttpExchange exchange, int code, String key, String value) throws IOException {
        byte[] json = ("{\"" + key + "\": \"" + value.replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
