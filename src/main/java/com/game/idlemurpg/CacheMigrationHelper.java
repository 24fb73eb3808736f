package com.game.idlemurpg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;

/**
 * Empties GameCacheManager's folder when the app's versionCode changed since the last start, so
 * an update never serves old assets.
 */
public final class CacheMigrationHelper {

    static final String PREFS = "cache_migration";
    static final String KEY_VERSION_CODE = "version_code";

    private CacheMigrationHelper() {
    }

    public static void onAppStart(Context context) {
        long versionCode;
        try {
            versionCode = PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getLong(KEY_VERSION_CODE, -1) == versionCode) return;
        File[] files = new File(context.getCacheDir(), GameCacheManager.CACHE_DIR).listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        prefs.edit().putLong(KEY_VERSION_CODE, versionCode).apply();
    }
}
