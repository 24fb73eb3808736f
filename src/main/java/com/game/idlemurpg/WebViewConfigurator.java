package com.game.idlemurpg;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Configures WebView instances for both the main and the overlay views
 */
public final class WebViewConfigurator {
  
  /**
   * Callback interface for opening external URLs
   */
  @FunctionalInterface
  public interface OpenExternalCallback {
    /**
     * Receives the full URL that was kept out of the WebView, including non-http schemes picked up
     * by the injected click handler.
     */
    void openExternal(String url);
  }

  /**
   * Callback interface for page load completion
   */
  @FunctionalInterface
  public interface OnPageLoadCallback {
    void onPageLoadComplete();
  }

  /**
   * Callback interface for /play URL navigation – triggered when a URL containing /play finishes loading
   */
  @FunctionalInterface
  public interface OnPlayNavigatedCallback {
    void onPlayNavigated();
  }

  /**
   * Callback interface for network errors on the main frame
   */
  @FunctionalInterface
  public interface LoadErrorCallback {
    void onNetworkError();
  }
  
  /**
   * Every callback may be null and is null-checked at each use; cacheManager and bridge are used
   * without a check.
   */
  private final AppCompatActivity activity;
  private final GameCacheManager cacheManager;
  private final WebAppInterface.WebAppBridge bridge;
  private final OpenExternalCallback openExternalCallback;
  private final OnPageLoadCallback onPageLoadCallback;
  private final LoadErrorCallback loadErrorCallback;
  private final OnPlayNavigatedCallback onPlayNavigatedCallback;

  public WebViewConfigurator(AppCompatActivity activity,
                              GameCacheManager cacheManager,
                              WebAppInterface.WebAppBridge bridge,
                              OpenExternalCallback openExternalCallback,
                              LoadErrorCallback loadErrorCallback,
                              OnPageLoadCallback onPageLoadCallback,
                              OnPlayNavigatedCallback onPlayNavigatedCallback) {
    this.activity = activity;
    this.cacheManager = cacheManager;
    this.bridge = bridge;
    this.openExternalCallback = openExternalCallback;
    this.loadErrorCallback = loadErrorCallback;
    this.onPageLoadCallback = onPageLoadCallback;
    this.onPlayNavigatedCallback = onPlayNavigatedCallback;
  }
  
  /**
   * Setup a WebView with all necessary configurations
   * @param webView the WebView to configure
   * @param isOverlay whether this is the overlay WebView
   */
  @SuppressLint("SetJavaScriptEnabled")
  public void setupWebView(@NonNull WebView webView, boolean isOverlay) {
    // Settings are per WebView, so this is called once for the main view and once for the overlay.
    WebSettings webSettings = webView.getSettings();
    
    // Enable JavaScript and DOM storage
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDatabaseEnabled(true);
    
    // Cache settings
    webSettings.setCacheMode(isOverlay ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
    
    // Media settings
    webSettings.setMediaPlaybackRequiresUserGesture(false);
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    
    // Security settings
    webSettings.setAllowFileAccess(false);
    webSettings.setGeolocationEnabled(false);
    
    // Image loading
    webSettings.setBlockNetworkImage(false);
    webSettings.setLoadsImagesAutomatically(true);
    // setSafeBrowsingEnabled exists only from API 26; calling it on older devices would throw
    // NoSuchMethodError.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webSettings.setSafeBrowsingEnabled(false);
    }

    // Enable third-party cookies so the game can maintain sessions inside our WebView
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    
    // Add JavaScript bridge
    webView.addJavascriptInterface(
        new WebAppInterface(activity, bridge),
        "AndroidInterface"
    );
    
    // Setup WebChromeClient for JavaScript dialogs
    webView.setWebChromeClient(new WebChromeClient() {
      // Returning true means the page's alert is handled here. The page stays blocked until
      // result.confirm() runs, and the dialog cannot be cancelled, so OK is the only way to
      // release it.
      @Override
      public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
        new MaterialAlertDialogBuilder(activity)
            .setTitle("Game Message")
            .setMessage(message)
            .setPositiveButton("OK", (dialog, which) -> result.confirm())
            .setCancelable(false)
            .show();
        return true;
      }
    });
    
    // Setup WebViewClient with URL filtering
    webView.setWebViewClient(new WebViewClient() {
      // Only four error codes count as network failures: WebViewClient's ERROR_CONNECT,
      // ERROR_HOST_LOOKUP and ERROR_TIMEOUT, and this one. Other main-frame errors are only logged.
      private static final int ERROR_PROXY_CONNECTION_FAILED = -33;

      // This fires for sub-resources as well, which is why only main-frame errors reach
      // loadErrorCallback.
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Log all WebView errors for debugging
        if (request != null && request.getUrl() != null) {
          android.util.Log.e("muRPG", "WebView Error: " + (error != null ? error.getDescription() : "?")
              + " for URL: " + request.getUrl());
        }
        // Delegate network errors to callback
        if (loadErrorCallback != null && request != null && request.isForMainFrame() && error != null) {
          int code = error.getErrorCode();
          if (code == ERROR_HOST_LOOKUP || code == ERROR_CONNECT ||
              code == ERROR_TIMEOUT || code == ERROR_PROXY_CONNECTION_FAILED) {
            activity.runOnUiThread(() -> loadErrorCallback.onNetworkError());
          }
        }
      }
      
      // Returning false lets the WebView load the URL, and true cancels it. Loads started by
      // loadUrl() do not pass through here, so onPageStarted repeats the same check.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null) {
          return false;
        }
        
        String url = request.getUrl().toString();
        android.util.Log.d("muRPG", "shouldOverrideUrlLoading: " + url);
        
        // Block external URLs - open them in browser instead
        if (UrlNavigationHandler.shouldKeepInWebView(url)) {
          android.util.Log.d("muRPG", "Allowing internal URL in WebView: " + url);
          return false; // Allow internal game URLs
        }
        
        android.util.Log.d("muRPG", "Intercepting URL for external handling: " + url);
        // Block and open externally
        if (openExternalCallback != null) {
          openExternalCallback.openExternal(url);
        }
        // The load is cancelled even when no callback is set, so the external URL is silently
        // dropped.
        return true; // Block WebView from loading
      }
      
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Check URL when page starts loading (backup check)
        if (url != null && !UrlNavigationHandler.shouldKeepInWebView(url)) {
          view.stopLoading();
          if (openExternalCallback != null) {
            openExternalCallback.openExternal(url);
          }
        }
      }
      
      // Each new document loses the earlier click listener, so it is injected again after every
      // internal page. "/play" is a substring test, so "/playground" or "?next=/play" also
      // triggers onPlayNavigated.
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        
        // Inject JavaScript to intercept all link clicks (including target="_blank")
        if (url != null && UrlNavigationHandler.shouldKeepInWebView(url) && view != null) {
          injectLinkInterceptor(view);
          
          // Notify callback when page finishes loading (for main WebView only)
          if (!isOverlay && onPageLoadCallback != null) {
            activity.runOnUiThread(() -> {
              onPageLoadCallback.onPageLoadComplete();
            });
          }
          if (url.contains("/play") && onPlayNavigatedCallback != null) {
            activity.runOnUiThread(onPlayNavigatedCallback::onPlayNavigated);
          }
        }
      }
      
      // Runs on a background thread. Returning null lets the WebView fetch the URL itself.
      @Override
      public android.webkit.WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null) {
          return null;
        }
        
        String url = request.getUrl().toString();
        
        // Handle CORS for game domain
        if (url.contains(AppConfig.getPlayDomain())) {
          try {
            // Try cache first
            android.webkit.WebResourceResponse cachedResponse =
                cacheManager.handleRequest(request);

            // A network result is returned as is, even when it is null, and is not retried through
            // the main-view path below.
            if (cachedResponse == null) {
              // Cache miss - try to fetch from network with CORS headers
              return cacheManager.fetchWithCorsHeaders(url);
            }
            
            return cachedResponse;
          } catch (Exception e) {
            // If CORS handler fails, log and fall through to standard handling
            android.util.Log.e("muRPG", "Error handling CORS request: " + url, e);
          }
        }
        
        // For main WebView, use GameCacheManager for all requests
        // For overlay, use standard behavior
        if (!isOverlay) {
          // For the main view, a play-domain request whose first attempt threw reaches
          // handleRequest a second time here.
          return cacheManager.handleRequest(request);
        }
        
        // Default behavior
        return super.shouldInterceptRequest(view, request);
      }
    });
  }
  
  /**
   * Injects JavaScript to intercept link clicks, including target="_blank" links
   */
  private static void injectLinkInterceptor(WebView webView) {
    String js = "(function() {" +
        "document.addEventListener('click', function(e) {" +
        "  var target = e.target.closest('a');" +
        "  if (!target) return;" +
        "  var href = target.getAttribute('href');" +
        "  if (!href) return;" +
        "  var url = new URL(href, document.baseURI);" +
        "  if (url.protocol === 'javascript:') return;" +
        "  var urlStr = url.toString();" +
        "  if (url.protocol === 'discord:') {" +
        "    e.preventDefault(); e.stopPropagation();" +
        "    AndroidInterface.openExternalLink(urlStr);" +
        "    return;" +
        "  }" +
        "  var sameHost = url.host === window.location.host;" +
        "  var path = url.pathname || '/';" +
        "  var isInternal = sameHost && (path === '/' || path.startsWith('/play') || path.startsWith('/googleapp')" +
        "      || path.startsWith('/user'));" +
        "  if (isInternal) return;" +
        "  e.preventDefault();" +
        "  e.stopPropagation();" +
        "  AndroidInterface.openExternalLink(urlStr);" +
        "}, true);" +
        "})();";
    // This runs from onPageFinished on the UI thread, as evaluateJavascript requires. The null
    // callback discards the script's result.
    webView.evaluateJavascript(js, null);
  }
}
