/*
 * Stand-in for the firmware server, which no registry serves: a small HTTP server that answers the
 * app's upgrade query (GET /firmware/upgradeInfo?cameraType=&version=&deviceVersion=) from the
 * firmware files in a folder, named <cameraType>_<version>.bin with an optional
 * <cameraType>_<version>.txt holding the description, and serves each file at /files/<name>.
 * Version and type come from the name; size and MD5 are computed from the file.
 */
package com.oblatix.sports.standin.firmware;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class FirmwareServer {
    private final File folder;
    private final HttpServer server;

    /** Serves folder on 127.0.0.1:port (0: any free port). */
    public FirmwareServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/firmware/upgradeInfo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, "application/json", new Gson().toJson(answer(query(exchange))).getBytes("UTF-8"));
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(FirmwareServer.this.folder, new File(exchange.getRequestURI().getPath()).getName());
                if (file.isFile()) {
                    reply(exchange, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** The base URL the app's firmware.server setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The newest firmware for the camera type above the camera's version, or resultCode 0 alone. */
    private Map<String, Object> answer(Map<String, String> query) throws IOException {
        String type = query.get("cameraType");
        String current = query.get("version");
        File best = null;
        String bestVersion = current;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (type != null && current != null && name.startsWith(type + "_") && name.endsWith(".bin")) {
                String version = name.substring(type.length() + 1, name.length() - 4);
                if (version.compareTo(bestVersion) > 0) {
                    best = file;
                    bestVersion = version;
                }
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("resultCode", 0);
        if (best != null) {
            File desc = new File(folder, best.getName().replace(".bin", ".txt"));
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("id", best.getName());
            info.put("url", baseUrl() + "files/" + best.getName());
            info.put("version", bestVersion);
            info.put("cameraType", type);
            info.put("deviceVersion", "");
            info.put("md5", md5(best));
            info.put("fileSize", best.length());
            info.put("desc", desc.isFile() ? new String(Files.readAllBytes(desc.toPath()), "UTF-8").trim() : "");
            result.put("upgradeInfo", info);
        }
        return result;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** The MD5 of a file in hex, as the server lists it (the stand-in camera checks uploads with it too). */
    public static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the server: FOLDER [PORT]. */
    public static void main(String[] args) throws IOException {
        FirmwareServer server = new FirmwareServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.baseUrl());
    }
}
