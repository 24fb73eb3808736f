package com.game.idlemurpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** A server on 127.0.0.1 stands in for the game's; the play domain points at it. */
@RunWith(RobolectricTestRunner.class)
public class GameCacheTest {

    private HttpServer server;
    private String origin;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.equals("/api/state") ? 202 : path.equals("/broken.png") ? 500 : 200;
            byte[] body = ("served " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("idlemurpg.playDomain", "127.0.0.1");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("idlemurpg.playDomain");
    }

    @Test
    public void playDomainAssetsAreCachedAndOtherRequestsGetCorsHeaders() throws Exception {
        MainActivity activity = TestSupport.startOnline().get();
        WebView webView = activity.findViewById(R.id.murpgview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse asset = client.shouldInterceptRequest(webView,
                TestSupport.request(origin + "/js/game.js", false));
        assertServed("served /js/game.js", asset);
        assertEquals("application/javascript", asset.getMimeType());

        WebResourceResponse api = client.shouldInterceptRequest(webView,
                TestSupport.request(origin + "/api/state", false));
        assertServed("served /api/state", api);
        assertEquals(202, api.getStatusCode());
        assertEquals("application/json", api.getMimeType());
        assertEquals("utf-8", api.getEncoding());

        waitForCachedFiles(activity, 1);
        server.stop(0);
        assertServed("served /js/game.js", client.shouldInterceptRequest(webView,
                TestSupport.request(origin + "/js/game.js", false)));
    }

    @Test
    public void failedDownloadsGiveNullAndCacheNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GameCacheManager cache = new GameCacheManager(context);
        assertNull(cache.handleRequest(TestSupport.request(origin + "/broken.png", false)));

        String closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        assertNull(cache.handleRequest(TestSupport.request(closed + "/img/a.png", false)));
        assertNull(cache.fetchWithCorsHeaders(closed + "/api/state"));
        // Files are written in order, so once this one is there, an earlier write would be too.
        cache.handleRequest(TestSupport.request(origin + "/ok.css", false));
        waitForCachedFiles(context, 1);
    }

    @Test
    public void startEmptiesTheCacheOnlyAfterAVersionCodeChange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.startOnline();
        File cached = new File(new File(context.getCacheDir(), GameCacheManager.CACHE_DIR), "asset");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());

        TestSupport.startOnline();
        assertTrue(cached.exists());

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .setLongVersionCode(2);
        TestSupport.startOnline();
        assertFalse(cached.exists());
        assertEquals(2, context.getSharedPreferences(CacheMigrationHelper.PREFS, Context.MODE_PRIVATE)
                .getLong(CacheMigrationHelper.KEY_VERSION_CODE, 0));
    }

    private static void assertServed(String body, WebResourceResponse response) throws IOException {
        assertArrayEquals(body.getBytes(StandardCharsets.UTF_8), response.getData().readAllBytes());
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
    }

    /** The finished files: a file is written under another name first, then renamed. */
    private static File[] cachedFiles(Context context) {
        File[] files = new File(context.getCacheDir(), GameCacheManager.CACHE_DIR)
                .listFiles((dir, name) -> !name.endsWith(".part"));
        return files == null ? new File[0] : files;
    }

    private static void waitForCachedFiles(Context context, int count) throws InterruptedException {
        for (int i = 0; i < 100 && cachedFiles(context).length < count; i++) Thread.sleep(50);
        assertEquals(count, cachedFiles(context).length);
    }
}
