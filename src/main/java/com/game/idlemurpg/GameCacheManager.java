package com.game.idlemurpg;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the game's static assets in a folder under the app's cache dir, and fetches the game's
 * other requests with CORS headers added. Called on the WebView's request threads.
 */
public class GameCacheManager {

    /** The folder under the cache dir; CacheMigrationHelper empties it after an update. */
    static final String CACHE_DIR = "game_cache";

    private static final Map<String, String> ASSET_MIME_TYPES = new HashMap<>();
    private static final Map<String, String> CORS_HEADERS = new HashMap<>();

    static {
        String[] types = {
                "js", "application/javascript", "css", "text/css", "json", "application/json",
                "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "webp", "image/webp", "svg", "image/svg+xml", "ico", "image/x-icon",
                "mp3", "audio/mpeg", "ogg", "audio/ogg", "wav", "audio/wav", "m4a", "audio/mp4",
                "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "otf", "font/otf"};
        for (int i = 0; i < types.length; i += 2) ASSET_MIME_TYPES.put(types[i], types[i + 1]);
        CORS_HEADERS.put("Access-Control-Allow-Origin", "*");
        CORS_HEADERS.put("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        CORS_HEADERS.put("Access-Control-Allow-Headers", "*");
    }

    private final File cacheDir;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    public GameCacheManager(Context context) {
        cacheDir = new File(context.getCacheDir(), CACHE_DIR);
    }

    /**
     * Answers a GET of a static asset from the cache, or downloads and caches it. Anything else, or
     * a download that did not answer 200, gives null so the WebView fetches it itself.
     */
    public WebResourceResponse handleRequest(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        String mimeType = dot < 0 ? null : ASSET_MIME_TYPES.get(path.substring(dot + 1).toLowerCase());
        if (mimeType == null || !"GET".equalsIgnoreCase(request.getMethod())) return null;
        String url = request.getUrl().toString();
        File file = new File(cacheDir, key(url));
        try {
            if (file.isFile()) {
                return corsResponse(mimeType, null, 200, "OK", new FileInputStream(file));
            }
            HttpURLConnection connection = open(url);
            try {
                if (connection.getResponseCode() != 200) return null;
                byte[] body = readAll(connection.getInputStream());
                writer.execute(() -> store(file, body));
                return corsResponse(mimeType, null, 200, "OK", new ByteArrayInputStream(body));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w("muRPG", "Asset not served from cache: " + url, e);
            return null;
        }
    }

    /**
     * A network GET whose answer keeps the server's status, type and body, with CORS headers added.
     * Null when the request fails.
     */
    public WebResourceResponse fetchWithCorsHeaders(String url) {
        try {
            HttpURLConnection connection = open(url);
            try {
                int status = connection.getResponseCode();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] body = in == null ? new byte[0] : readAll(in);
                String contentType = connection.getContentType();
                String mimeType = contentType == null ? "application/octet-stream"
                        : contentType.split(";")[0].trim();
                int charset = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
                String encoding = charset < 0 ? null : contentType.substring(charset + 8).trim();
                return corsResponse(mimeType, encoding, status, connection.getResponseMessage(),
                        new ByteArrayInputStream(body));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w("muRPG", "Request failed: " + url, e);
            return null;
        }
    }

    /** Stops the writer; files already queued are still written. */
    public void shutdown() {
        writer.shutdown();
    }

    private static WebResourceResponse corsResponse(String mimeType, String encoding, int status,
            String reason, InputStream body) {
        return new WebResourceResponse(mimeType, encoding, status, reason,
                new HashMap<>(CORS_HEADERS), body);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** Writes to a temporary file first, so a half-written file is never served. */
    private void store(File file, byte[] body) {
        File partial = new File(cacheDir, file.getName() + ".part");
        try {
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) return;
            try (FileOutputStream out = new FileOutputStream(partial)) {
                out.write(body);
            }
            if (!partial.renameTo(file)) partial.delete();
        } catch (IOException e) {
            Log.w("muRPG", "Failed to cache " + file, e);
            partial.delete();
        }
    }

    /** The file name of a URL: its SHA-256 in hex. */
    private static String key(String url) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
