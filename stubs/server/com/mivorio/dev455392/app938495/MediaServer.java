package com.mivorio.dev455392.app938495;

// Stand-in (tests only) for the web and stream servers the app's track URLs name: a small HTTP
// server on 127.0.0.1 that serves audio files, .pls/.m3u playlists pointing back at itself, a
// bounded live stream (also as /slow.mp3, a file that takes as long to download), its SHOUTcast
// status page (/7.html), a page of a refused MIME type
// (/refused.mp3 answers text/html) and 404 for anything else.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    // 128 kbps, 44.1 kHz MPEG-1 layer III frames of silence
    private static final int FRAME = 417;
    private static final int STREAM_FRAMES = 96;

    private final int port;
    private final Map<String, Object[]> files = new ConcurrentHashMap<String, Object[]>();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private volatile String songTitle = "Test Artist - Test Song";
    private HttpServer server;
    private ExecutorService executor;

    public MediaServer(int port) {
        this.port = port;
    }

    /** Serves data with the given Content-Type at path (e.g. "/tracks/a.mp3"). */
    public void put(String path, String contentType, byte[] data) {
        files.put(path, new Object[]{contentType, data});
    }

    /** The title the status page reports for the stream. */
    public void setSongTitle(String title) {
        songTitle = title;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://127.0.0.1:" + port;
            Object[] file = files.get(path);
            if (file != null) {
                send(ex, 200, (String) file[0], (byte[]) file[1]);
            } else if (path.startsWith("/assets/") && !path.contains("..")
                    && new File("src/main/assets", path.substring(8)).isFile()) {
                byte[] data = Files.readAllBytes(new File("src/main/assets", path.substring(8)).toPath());
                send(ex, 200, path.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg", data);
            } else if (path.equals("/list.pls")) {
                send(ex, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=2\n"
                        + "File1=" + base + "/stream\nTitle1=Test Stream (server list)\nLength1=-1\n"
                        + "File2=" + base + "/assets/Audio500659/tone.wav\nTitle2=Tone (server list)\nLength2=1\n"
                        + "Version=2\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/list.m3u")) {
                send(ex, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Test Stream (server list)\n" + base + "/stream\n"
                        + "#EXTINF:1,Chime (server list)\n" + base + "/assets/Audio500680/chime.wav\n")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/slow.mp3")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                String status;
                synchronized (this) {
                    status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
                }
                send(ex, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/refused.mp3")) {
                send(ex, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    // Sends STREAM_FRAMES frames, one about every 26 ms (about 2.5 s), counting the listener
    // meanwhile; a listener that hangs up ends it early.
    private void stream(HttpExchange ex) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            ex.sendResponseHeaders(200, 0);
            byte[] frame = new byte[FRAME];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            OutputStream out = ex.getResponseBody();
            for (int i = 0; i < STREAM_FRAMES; i++) {
                out.write(frame);
                out.flush();
                Thread.sleep(26);
            }
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
