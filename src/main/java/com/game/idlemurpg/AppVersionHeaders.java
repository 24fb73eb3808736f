package com.game.idlemurpg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's version as request headers, sent to the game's hosts only.
 */
public final class AppVersionHeaders {

    private AppVersionHeaders() {
    }

    public static Map<String, String> getForUrl(Context context, String url) {
        Map<String, String> headers = new HashMap<>();
        if (!AppConfig.isGameHost(url)) return headers;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            headers.put("X-App-Version-Name", info.versionName);
            headers.put("X-App-Version-Code",
                    String.valueOf(PackageInfoCompat.getLongVersionCode(info)));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("muRPG", "Failed to read app version", e);
        }
        return headers;
    }
}
