/*
 * A stand-in for the audio host, not part of the app. The app's remote tracks, remote playlist
 * files and live stream name http://localhost:18086; this small server answers them during
 * development and tests. It serves files from a folder, answers the SHOUTcast v1 statistics page
 * (7.html) from the values it is started with, and plays a live stream by sending a file's bytes
 * in a chunked body that ends after a bounded amount.
 */
package com.mivorio.dev27966.app207444.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class AudioHostServer {
    /** The port the start command uses; the app's arrays name http://localhost:18086. */
    public static final int DEFAULT_PORT = 18086;
    /** The path of the live stream the start command serves. */
    public static final String DEFAULT_LIVE_PATH = "/live";
    /** A live stream body ends after this many bytes, or after LIVE_MAX_MILLIS. */
    static final int LIVE_MAX_BYTES = 512 * 1024;
    static final long LIVE_MAX_MILLIS = 10000;

    private final HttpServer server;
    private final File folder;
    private final String livePath;
    private final File liveFile;
    private final String statistics;

    private AudioHostServer(HttpServer server, File folder, String livePath, File liveFile, String statistics) {
        this.server = server;
        this.folder = folder;
        this.livePath = livePath;
        this.liveFile = liveFile;
        this.statistics = statistics;
    }

    /**
     * Starts the server on 127.0.0.1. port 0 takes a free port (see getPort()). Files are served
     * from folder by their path under it. livePath (for example "/live") streams the bytes of
     * liveFile, a file name inside folder. Any path ending in "/7.html" answers the statistics
     * line "current,status,peak,max,unique,bitrate,songTitle".
     */
    public static AudioHostServer start(int port, File folder, String livePath, String liveFile,
            int current, int status, int peak, int max, int unique, int bitrate, String songTitle)
            throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String statistics = current + "," + status + "," + peak + "," + max + "," + unique + ","
                + bitrate + "," + songTitle;
        AudioHostServer host = new AudioHostServer(http, folder, livePath,
                liveFile != null ? new File(folder, liveFile) : null, statistics);
        http.createContext("/", host::handle);
        http.start();
        return host;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html") || path.endsWith("/7.html")) {
                byte[] body = ("<html><body>" + statistics + "</body></html>").getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "text/html", body);
            } else if (livePath != null && livePath.equals(path) && liveFile != null && liveFile.isFile()) {
                streamLive(exchange);
            } else {
                File file = new File(folder, path);
                // Only files inside the folder are served.
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * A live stream has no length: the body is chunked and repeats the file's bytes until
     * LIVE_MAX_BYTES were sent or LIVE_MAX_MILLIS passed, so a client reading it always ends.
     */
    private void streamLive(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(liveFile.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(liveFile.getName()));
        exchange.getResponseHeaders().set("icy-name", "Stand-in live stream");
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + LIVE_MAX_MILLIS;
        int sent = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (audio.length > 0 && sent < LIVE_MAX_BYTES && System.currentTimeMillis() < end) {
                int count = Math.min(Math.min(audio.length - sent % audio.length, 8192), LIVE_MAX_BYTES - sent);
                out.write(audio, sent % audio.length, count);
                out.flush();
                sent += count;
            }
        } catch (IOException e) {
            // The player closed the stream early; that ends the response as well.
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".m3u") || lower.endsWith(".m3u8")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    /**
     * The start command: serves the folder given as the first argument on 127.0.0.1:18086, with
     * the live stream at /live playing the file named by the second argument (default live.mp3).
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: AudioHostServer <folder> [live file name]");
            System.exit(2);
        }
        String liveFile = args.length > 1 ? args[1] : "live.mp3";
        AudioHostServer host = start(DEFAULT_PORT, new File(args[0]), DEFAULT_LIVE_PATH, liveFile,
                1, 1, 3, 100, 2, 128, "Stand-in Artist - Stand-in Song");
        System.out.println("Audio host serving " + args[0] + " on http://localhost:" + host.getPort());
    }
}
