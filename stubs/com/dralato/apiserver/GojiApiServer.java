// Stand-in for the Goji API server that BGDirectRequest posts JSON commands to; not the real
// server. An HTTP server on 127.0.0.1 serving one banner folder: app/get-static-data names it
// (sdk-popup, default0) by a hash of its zipped content, misc/get-blob sends that zip in base64.
// It has no user accounts, so any request carrying a user token gets invalid-user-token.
package com.dralato.apiserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GojiApiServer {
    final File folder;
    final HttpServer http;

    /** Port 0 takes a free one. */
    public GojiApiServer(File folder, int port) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            byte[] body;
            try {
                body = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                body = error("invalid-request", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getURL() {
        return "http://127.0.0.1:" + getPort() + "/request";
    }

    public void stop() {
        http.stop(0);
    }

    JSONObject answer(JSONObject request) throws JSONException, IOException {
        String cmd = request.optString("cmd");
        if (!request.isNull("user_token"))
            return error("invalid-user-token", "The user token is not valid.");
        if (cmd.equals("app/get-static-data"))
            return new JSONObject().put("success", true).put("static_data",
                    new JSONObject().put("sdk-popup", new JSONObject().put("default0", id(zip()))));
        if (cmd.equals("misc/get-blob")) {
            byte[] zip = zip();
            if (id(zip).equals(request.optString("blob_id")))
                return new JSONObject().put("success", true).put("blob", Base64.getEncoder().encodeToString(zip));
            return error("blob-not-found", "No blob " + request.optString("blob_id"));
        }
        return error("unknown-command", "Unknown command: " + cmd);
    }

    static JSONObject error(String code, String reason) {
        try {
            return new JSONObject().put("success", false).put("code", code).put("reason", reason);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The folder's files in path order with a fixed time, so the same content gives the same bytes. */
    byte[] zip() throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(folder.toPath().relativize(file).toString().replace(File.separatorChar, '/'));
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String id(byte[] data) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
