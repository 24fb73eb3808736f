/*
 * Runs a browser-based game in a full-screen WebView and connects it to Android features. onCreate
 * builds the views, the Google sign-in client and a WebViewConfigurator, which reports back
 * through the callback interfaces this activity implements: page loaded, network error, external
 * link and play navigation. It then loads the main URL with the app version attached. A splash
 * overlay fades in, plays a video when the layout has one, and fades out into background music.
 * Going to the background starts KeepAliveService and a repeating JavaScript heartbeat, and
 * returning sends the service STOP_FOREGROUND and clears the heartbeat.
 */
package com.game.idlemurpg;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class MainActivity extends AppCompatActivity
        implements WebAppInterface.WebAppBridge,
                   WebViewConfigurator.OpenExternalCallback,
                   WebViewConfigurator.LoadErrorCallback,
                   WebViewConfigurator.OnPageLoadCallback,
                   WebViewConfigurator.OnPlayNavigatedCallback {

    /**
     * webView holds the game and is looked up in onCreate. controlPanelWebView stays null until
     * the first showControlPanelOverlay call builds it.
     */
    private WebView webView, controlPanelWebView;
    private WebViewConfigurator webViewConfigurator;
    private View splashOverlay;
    /**
     * splashVideo is null when the overlay has no splash_video view. In that case the splash is
     * hidden by onPageLoadComplete instead of by the end of the video.
     */
    private SplashVideoView splashVideo;
    /**
     * Both overlays are created on first use, placed over the content with addContentView, and
     * afterwards only shown or hidden by visibility.
     */
    private FrameLayout controlPanelOverlay, batterySaverLayout;
    private TextView batterySaverCounterText;
    private GameCacheManager cacheManager;
    private BackgroundMusicHelper backgroundMusic;

    private GoogleSignInClient googleSignInClient;
    private ActivityResultLauncher<Intent> signInLauncher;
    /**
     * Holds the action type from the latest onGooglePlayGamesAction so that the sign-in result can
     * pass it back to the page. If a result arrives before any request, the initial value is what
     * gets sent.
     */
    private String pendingGpgAction = "9001";

    static final String CHANNEL_ID = "muRPG_Service_Channel";

    /**
     * Counts taps on the battery saver overlay. It is reset to 0 on each activation, and the third
     * tap closes the overlay.
     */
    private int batterySaverClicks = 0;
    /**
     * This handler carries both the heartbeat chain and the delayed review request. A single
     * removeCallbacksAndMessages(null) therefore cancels both.
     */
    private final Handler keepAliveHandler = new Handler();
    private Runnable keepAliveRunnable;
    /**
     * While this is true, each heartbeat tick calls the page even when the app is in the
     * foreground.
     */
    private boolean isInBatterySaver = false;

    private AppReviewHelper appReviewHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so it runs before any view or WebView of this activity
        // exists.
        CacheMigrationHelper.onAppStart(this);
        setContentView(R.layout.activity_main);

        // Request notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request is made without waiting for the answer. Setup continues whether or
                // not the permission is granted.
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
            }
        }

        createNotificationChannel();
        // The layout draws behind the system bars, the screen is kept on, and the bars are hidden.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        enableFullScreen();

        webView = findViewById(R.id.murpgview);
        splashOverlay = findViewById(R.id.splash_overlay_container);
        if (splashOverlay != null) {
            splashVideo = splashOverlay.findViewById(R.id.splash_video);
            if (splashVideo != null) {
                splashOverlay.setAlpha(0f);
                // post delays the 800 ms fade-in until the overlay is attached. Only in this
                // branch does the end of the fade start the video.
                splashOverlay.post(() ->
                    splashOverlay.animate()
                            .alpha(1f)
                            .setDuration(800)
                            .withEndAction(this::startSplashVideo)
                            .start()
                );
            } else {
                // Without a video the overlay fades in and then waits until onPageLoadComplete
                // hides it.
                splashOverlay.setAlpha(0f);
                splashOverlay.post(() ->
                    splashOverlay.animate()
                            .alpha(1f)
                            .setDuration(800)
                            .start()
                );
            }
        }

        // The games sign-in options also ask for email and profile, which is where the email and
        // display name sent by sendAuthStatusToJS come from.
        googleSignInClient = GoogleSignIn.getClient(
                this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .build()
        );

        cacheManager      = new GameCacheManager(this);
        appReviewHelper   = new AppReviewHelper(this);
        // This activity fills all five callback slots, so every configurator event comes back to
        // one of the overridden methods below.
        webViewConfigurator = new WebViewConfigurator(
                this,
                cacheManager,
                this,
                this,
                this,
                this,
                this
        );
        // The main game view is set up with false, while the control panel view uses true.
        webViewConfigurator.setupWebView(webView, false);

        // registerForActivityResult has to run before the activity is started, which is why it is
        // done here in onCreate. Cancelled or failed sign-ins end up in the catch blocks of
        // handleSignInResult.
        signInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Log.d("muRPG_Auth", "Launcher ResultCode: " + result.getResultCode());
                    Intent data = result != null ? result.getData() : null;
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleSignInResult(task);
                });

        // Runs after the configurator and the sign-in launcher are ready, since page events and
        // the JavaScript bridge can need both.
        loadInitialUrl();

        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back closes layers from the top down: control panel, then battery saver,
                        // then WebView history, and finally the exit menu.
                        if (controlPanelOverlay != null && controlPanelOverlay.getVisibility() == View.VISIBLE) {
                            hideControlPanelOverlay();
                        } else if (batterySaverLayout != null && batterySaverLayout.getVisibility() == View.VISIBLE) {
                            deactivateBatterySaver();
                        } else if (webView != null && webView.canGoBack()) {
                            String currentUrl = webView.getUrl();
                            // On a page whose URL contains /play, back opens the exit menu even
                            // when there is history to go back to.
                            if (currentUrl != null && currentUrl.contains("/play")) {
                                showExitDialog();
                            } else {
                                webView.goBack();
                            }
                        } else {
                            showExitDialog();
                        }
                    }
                }
        );

        // The launch intent goes through the same handling as later intents, so a closeApp extra
        // ends the process before the activity is used.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the original
        // launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (backgroundMusic != null) backgroundMusic.resume();
        // The alarm is scheduled again on every resume.
        MissYouReceiver.scheduleAlarm(this);
        // The heartbeat is stopped before the review request is posted, since stopping it clears
        // everything queued on keepAliveHandler.
        stopWebViewHeartbeat();
        if (appReviewHelper != null) {
            appReviewHelper.onSessionResume();
            keepAliveHandler.postDelayed(() -> {
                if (appReviewHelper != null) appReviewHelper.maybeRequestReview(this);
            }, 1500);
        }

        // The service is not stopped outright. It is sent the STOP_FOREGROUND action through
        // startService.
        Intent stopIntent = new Intent(this, KeepAliveService.class);
        stopIntent.setAction("STOP_FOREGROUND");
        startService(stopIntent);

        enableFullScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (backgroundMusic != null) backgroundMusic.pause();
        if (appReviewHelper != null) appReviewHelper.onSessionPause();
        // Quit stops the service before finishing, so a finishing activity starts neither it nor
        // the heartbeat again.
        if (isFinishing()) return;

        Intent startIntent = new Intent(this, KeepAliveService.class);
        startIntent.setAction("START_FOREGROUND");
        // From Android O, a service started in the background has to be started with
        // startForegroundService and must then call startForeground within the system time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }
        // The heartbeat starts on each pause that is not finishing, and the next onResume clears
        // it.
        startWebViewHeartbeat();
    }

    @Override
    protected void onDestroy() {
        // The heartbeat is cleared first so that no queued tick runs while the WebViews are being
        // destroyed. The tick's null checks cover the fields being set to null.
        stopWebViewHeartbeat();
        if (backgroundMusic != null) { backgroundMusic.release(); backgroundMusic = null; }
        if (splashVideo != null) { splashVideo.release(); splashVideo = null; }
        if (webView != null) { webView.destroy(); webView = null; }
        if (controlPanelWebView != null) { controlPanelWebView.destroy(); controlPanelWebView = null; }
        if (cacheManager != null) { cacheManager.shutdown(); cacheManager = null; }
        super.onDestroy();
    }

    private void loadInitialUrl() {
        // When offline, the retry button calls this method again. The dialog therefore keeps
        // coming back until a connection is found.
        if (!NetworkConnectivity.isConnected(this)) {
            showNoInternetDialog(this::loadInitialUrl);
            return;
        }
        if (webView != null) {
            String initialUrl = buildInitialUrl();
            webView.loadUrl(initialUrl, AppVersionHeaders.getForUrl(this, initialUrl));
        }
    }

    @Override
    public void onPageLoadComplete() {
        // When a video exists, its completion listener hides the splash instead, so page load does
        // not cut the video short.
        if (splashVideo == null) hideSplashOverlay();
    }

    private void startSplashVideo() {
        if (splashVideo == null) return;
        try {
            // Builds an android.resource URI to the raw splash resource. If anything throws, the
            // splash is hidden at once so the game stays reachable.
            Uri splashUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash);
            splashVideo.setOnCompletionListener(this::hideSplashOverlay);
            splashVideo.setVideoUri(splashUri);
        } catch (Exception e) {
            Log.w("muRPG", "Splash video failed", e);
            hideSplashOverlay();
        }
    }

    private void hideSplashOverlay() {
        // Acts only while the overlay is visible. The visibility changes to GONE only when the
        // fade ends, and music starts at that same point.
        if (splashOverlay != null && splashOverlay.getVisibility() == View.VISIBLE) {
            splashOverlay.animate()
                    .alpha(0f)
                    .setDuration(800)
                    .withEndAction(() -> {
                        if (splashOverlay != null) splashOverlay.setVisibility(View.GONE);
                        startBackgroundMusic();
                    })
                    .start();
        }
    }

    private void startBackgroundMusic() {
        // The helper is created on first use and reused afterwards. onResume and onPause only
        // resume or pause it while it is non-null.
        if (backgroundMusic == null) {
            backgroundMusic = new BackgroundMusicHelper(this);
        }
        backgroundMusic.start();
    }

    @Override
    public void onPlayNavigated() {
        if (backgroundMusic != null) backgroundMusic.stop();
    }

    @Override
    public void onNetworkError() {
        // The dialog is shown on the UI thread. Unlike loadInitialUrl, its retry reloads right
        // away without first checking connectivity.
        runOnUiThread(() -> showNoInternetDialog(() -> {
            if (webView != null) {
                String initialUrl = buildInitialUrl();
                webView.loadUrl(initialUrl, AppVersionHeaders.getForUrl(this, initialUrl));
            }
        }));
    }

    private void showNoInternetDialog(Runnable onRetry) {
        // The splash is removed so the dialog is not hidden behind it. The dialog cannot be
        // cancelled, so retry is the only way to close it.
        hideSplashOverlay();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.no_connection_title)
                .setMessage(R.string.no_connection_message)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, (dialog, which) -> {
                    dialog.dismiss();
                    if (onRetry != null) onRetry.run();
                })
                .show();
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra("closeApp", false)) {
            stopService(new Intent(this, KeepAliveService.class));
            // System.exit ends the process right after finishAffinity, so the openControlPanel
            // check below is never reached for this intent.
            finishAffinity(); System.exit(0);
        }
        if (intent.getBooleanExtra("openControlPanel", false)) {
            // Opens the control panel on the /user path of the configured base URL.
            showControlPanelOverlay(AppConfig.getBaseUrl() + "/user");
        }
    }

    @Override
    public void onOpenExternalLink(String url) {
        if (url == null || url.isEmpty()) return;

        // Internal URLs stay in the WebView; everything else opens externally
        if (UrlNavigationHandler.shouldKeepInWebView(url)) {
            Log.d("muRPG", "URL is internal, allowing: " + url);
            if (webView != null) {
                webView.loadUrl(url, AppVersionHeaders.getForUrl(this, url));
            }
        } else {
            openExternal(url);
        }
    }

    @Override
    public void onGooglePlayGamesAction(String actionType) {
        // Stored before the sign-in intent is launched so that handleSignInResult can report which
        // action it belongs to. The launch itself is moved to the UI thread.
        pendingGpgAction = actionType;
        runOnUiThread(() -> {
            if (signInLauncher != null && googleSignInClient != null)
                signInLauncher.launch(googleSignInClient.getSignInIntent());
        });
    }

    @Override
    public void onSignOut() {
        if (googleSignInClient != null) googleSignInClient.signOut();
    }

    @Override
    public void openExternal(String url) {
        if (url == null) return;

        // Special handling for Discord deep links
        if (url.startsWith("discord://")) {
            if (isAppInstalled("com.discord")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Log.d("muRPG", "Discord opened successfully");
                } catch (Exception e) {
                    Log.e("muRPG", "Error opening Discord", e);
                    Toast.makeText(this, "Could not open Discord app", Toast.LENGTH_SHORT).show();
                }
            } else {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Discord Not Found")
                        .setMessage("Discord is not installed on your device. Please install it to login with Discord.")
                        .setPositiveButton("OK", null)
                        .show();
            }
            return;
        }
        
        Log.d("muRPG", "Opening URL with openId: " + url);

        // Every other link is rewritten by SessionHelper, and the rewritten URL, not the original,
        // is what the browser receives. A failed start shows a toast.
        String openIdUrl = SessionHelper.buildExternalUrlWithSession(url);
        try {
            Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openIdUrl));
            externalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(externalIntent);
            Log.d("muRPG", "Browser opened successfully");
        } catch (Exception e) {
            Log.e("muRPG", "Failed to open browser: " + e.getMessage(), e);
            runOnUiThread(() ->
                Toast.makeText(this, "Failed to open link", Toast.LENGTH_SHORT).show()
            );
        }
    }

    private boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package it cannot see. On Android
            // 11 and later, what it can see also depends on the package visibility declared in the
            // manifest.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The overlay and its WebView are built only on the first call. Later calls just load the new
     * URL and show the existing overlay.
     */
    private void showControlPanelOverlay(String url) {
        runOnUiThread(() -> {
            if (controlPanelOverlay == null) {
                controlPanelOverlay = new FrameLayout(this);
                controlPanelOverlay.setBackgroundColor(Color.BLACK);
                controlPanelWebView = new WebView(this);
                // The panel WebView is set up with true, unlike the main view. It shares the same
                // configurator and callbacks.
                webViewConfigurator.setupWebView(controlPanelWebView, true);
                controlPanelOverlay.addView(controlPanelWebView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                MaterialButton closeBtn = new MaterialButton(this);
                closeBtn.setText("✕ Close");
                closeBtn.setBackgroundColor(Color.parseColor("#EECC0000"));
                closeBtn.setTextColor(Color.WHITE);
                closeBtn.setCornerRadius(20);
                FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnParams.gravity = Gravity.TOP | Gravity.END;
                // setMargins takes raw pixels, so the button's offset from the top and right edges
                // does not scale with screen density.
                btnParams.setMargins(0, 100, 40, 0);
                closeBtn.setLayoutParams(btnParams);
                closeBtn.setOnClickListener(v -> hideControlPanelOverlay());
                controlPanelOverlay.addView(closeBtn);
                addContentView(controlPanelOverlay, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            if (controlPanelWebView != null) {
                controlPanelWebView.loadUrl(url, AppVersionHeaders.getForUrl(this, url));
            }
            controlPanelOverlay.setVisibility(View.VISIBLE);
        });
    }

    private void hideControlPanelOverlay() {
        if (controlPanelOverlay != null) {
            controlPanelOverlay.setVisibility(View.GONE);
            // Loading about:blank unloads the panel page while it is hidden. The next show then
            // loads its URL again from the start.
            if (controlPanelWebView != null) controlPanelWebView.loadUrl("about:blank");
        }
    }

    private void showExitDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_game_menu, null);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        dialogView.findViewById(R.id.btn_power_save).setOnClickListener(v -> {
            dialog.dismiss();
            activateBatterySaver();
        });

        dialogView.findViewById(R.id.btn_minimize).setOnClickListener(v -> {
            dialog.dismiss();
            moveTaskToBack(true);
        });

        // The service is stopped before finishAffinity. onPause then sees isFinishing and does not
        // start it again.
        dialogView.findViewById(R.id.btn_quit).setOnClickListener(v -> {
            dialog.dismiss();
            stopService(new Intent(this, KeepAliveService.class));
            finishAffinity();
        });

        dialog.show();

        // Dim the backdrop and make the window background transparent
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.7f);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void activateBatterySaver() {
        if (batterySaverLayout == null) {
            // The overlay is inflated and its tap counter wired only once. Later activations reuse
            // the same layout.
            batterySaverLayout = (FrameLayout) LayoutInflater.from(this)
                    .inflate(R.layout.overlay_idle_mode, null);
            batterySaverCounterText = batterySaverLayout.findViewById(R.id.idle_tap_hint);

            batterySaverLayout.setOnClickListener(v -> {
                batterySaverClicks++;
                // Worked taps: the first tap makes remaining 2 and shows it, the second shows 1,
                // and the third gives 0 and deactivates.
                int remaining = 3 - batterySaverClicks;
                if (remaining > 0) {
                    batterySaverCounterText.setText(
                            getString(R.string.idle_mode_tap_remaining, remaining));
                    batterySaverCounterText.setTextColor(Color.WHITE);
                } else {
                    deactivateBatterySaver();
                }
            });

            addContentView(batterySaverLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The count and hint text are reset on each activation, so taps from an earlier session do
        // not carry over.
        batterySaverClicks = 0;
        batterySaverCounterText.setText(R.string.idle_mode_tap_hint);
        batterySaverCounterText.setTextColor(
                ContextCompat.getColor(this, R.color.text_secondary));
        batterySaverLayout.setVisibility(View.VISIBLE);
        batterySaverLayout.setAlpha(0f);
        batterySaverLayout.animate().alpha(1f).setDuration(400).start();
        isInBatterySaver = true;
        // With isInBatterySaver set, the heartbeat calls the page every 2000 ms even though the
        // app stays in the foreground.
        startWebViewHeartbeat();
    }

    private void deactivateBatterySaver() {
        if (batterySaverLayout != null) {
            batterySaverLayout.animate()
                    .alpha(0f)
                    .setDuration(400)
                    .withEndAction(() -> batterySaverLayout.setVisibility(View.GONE))
                    .start();
        }
        isInBatterySaver = false;
        // Clearing the handler also drops a review request that is still pending from onResume.
        stopWebViewHeartbeat();
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the task failed. Any other failure is caught by
            // the general catch, so a failed sign-in only leads to a log entry.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                Log.d("muRPG_Auth", "Sign-In Success! Email: " + account.getEmail() + " Action: " + pendingGpgAction);
                sendAuthStatusToJS(account, pendingGpgAction);
            } else {
                Log.w("muRPG_Auth", "Sign-In Account is NULL for Action: " + pendingGpgAction);
            }
        } catch (ApiException e) {
            Log.e("muRPG_Auth", "ApiException: StatusCode=" + e.getStatusCode() + " Message=" + e.getMessage() + " for Action: " + pendingGpgAction);
        } catch (Exception e) {
            Log.e("muRPG_Auth", "General Auth Error: " + e.getMessage() + " for Action: " + pendingGpgAction, e);
        }
    }

    private void sendAuthStatusToJS(GoogleSignInAccount account, String actionCallback) {
        // Produces a call such as onGPGSuccess('id','mail','name','action'). Each value goes
        // through clean, so a null becomes an empty string.
        String js = String.format(
                "onGPGSuccess('%s','%s','%s','%s')",
                clean(account.getId()),
                clean(account.getEmail()),
                clean(account.getDisplayName()),
                clean(actionCallback)
        );
        Log.d("muRPG_Auth", "Evaluating JS: " + js);
        // The call is posted to the main WebView every time. The control panel receives it only
        // while its overlay is visible.
        if (webView != null) webView.post(() -> {
            if (webView != null) webView.evaluateJavascript("javascript:" + js, null);
        });
        if (controlPanelWebView != null && controlPanelOverlay != null
                && controlPanelOverlay.getVisibility() == View.VISIBLE) {
            controlPanelWebView.post(() -> {
                if (controlPanelWebView != null)
                    controlPanelWebView.evaluateJavascript("javascript:" + js, null);
            });
        }
    }

    // Escapes a value for use inside a single-quoted JS string literal
    private static String clean(String s) {
        if (s == null) return "";
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. For example, O'Brien becomes O\'Brien.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O. Creating the channel again with the same ID on
            // each onCreate does not add a duplicate.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "muRPG Game Service", NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private void enableFullScreen() {
        WindowInsetsControllerCompat ctrl =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
        // Swiping shows the bars only for a while. onResume calls this again after anything that
        // brought them back.
        ctrl.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Each tick calls window.onAppHeartbeat in the page, if it exists, while battery saver is on or
     * the app is not in the foreground, then schedules itself again 2000 ms later. The chain runs
     * until stopWebViewHeartbeat, since the first tick after onPause can still find the app in the
     * foreground.
     */
    private void startWebViewHeartbeat() {
        if (keepAliveRunnable == null) {
            keepAliveRunnable = () -> {
                // The page function is called only if the page defines window.onAppHeartbeat. The
                // inner null check covers a destroyed view between posting and running.
                if (isInBatterySaver || !isAppInForeground()) {
                    if (webView != null) {
                        webView.post(() -> {
                            if (webView != null)
                                webView.evaluateJavascript(
                                        "window.onAppHeartbeat && window.onAppHeartbeat();", null);
                        });
                    }
                }
                // Each tick schedules the next one 2000 ms later whether or not it called the
                // page. Only removeCallbacksAndMessages ends the chain.
                keepAliveHandler.postDelayed(keepAliveRunnable, 2000);
            };
        }
        // Clearing the queue before posting keeps only one chain running when this is called
        // twice, for example from activateBatterySaver and then onPause.
        keepAliveHandler.removeCallbacksAndMessages(null);
        keepAliveHandler.post(keepAliveRunnable);
    }

    private void stopWebViewHeartbeat() {
        keepAliveHandler.removeCallbacksAndMessages(null);
    }

    private boolean isAppInForeground() {
        ActivityManager am =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procs =
                am.getRunningAppProcesses();
        if (procs == null) return false;
        String pkg = getPackageName();
        // Only a running process whose name equals the package name and whose importance is
        // IMPORTANCE_FOREGROUND counts. A missing service or process list counts as background.
        for (ActivityManager.RunningAppProcessInfo p : procs)
            if (p.importance == ActivityManager
                    .RunningAppProcessInfo.IMPORTANCE_FOREGROUND && p.processName.equals(pkg))
                return true;
        return false;
    }

    private String buildInitialUrl() {
        String versionName = "";
        long versionCode = 0L;

        try {
            // From Android P the long version code is read. Earlier versions use the int
            // versionCode field of the same PackageInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionName = getPackageManager()
                        .getPackageInfo(getPackageName(), 0)
                        .versionName;
                versionCode = getPackageManager()
                        .getPackageInfo(getPackageName(), 0)
                        .getLongVersionCode();
            } else {
                PackageInfo packageInfo = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            // On failure the name stays empty and the code stays 0, so both query parameters are
            // left out below.
            Log.w("muRPG", "Failed to read app version", e);
        }

        Uri.Builder builder = Uri.parse(UrlNavigationHandler.getMainUrl()).buildUpon();
        // For example, a versionName of 1.2 and a versionCode of 12 turn the main URL into
        // main?versionName=1.2&versionCode=12, with the values URL-encoded.
        if (versionName != null && !versionName.isEmpty()) {
            builder.appendQueryParameter("versionName", versionName);
        }
        if (versionCode > 0) {
            builder.appendQueryParameter("versionCode", String.valueOf(versionCode));
        }
        return builder.build().toString();
    }
}
