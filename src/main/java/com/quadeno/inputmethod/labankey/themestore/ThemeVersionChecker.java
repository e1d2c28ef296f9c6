/*
 * Scans the theme download directory for APK archives, collects their package names, asks the
 * store API for the newest version code of each, and caches the results by package name.
 * checkAsync runs the same scan on a new thread. getNewestVersion reads the cache and returns -1
 * for any package not yet fetched, so it only gives real values after a check has completed.
 */
package com.quadeno.inputmethod.labankey.themestore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThemeVersionChecker {
  /**
   * Guarded by synchronizing on the map itself, since check may fill it on a background thread
   * while getNewestVersion reads it.
   */
  private HashMap<String, Integer> mStoreThemeVersionMap = new HashMap<>();

  public void checkAsync(final Context ctx) {
    new Thread() {
      @Override
      public void run() {
        check(ctx);
      }
    }.start();
  }

  public HashMap<String, Integer> check(Context ctx) {
    List<String> pkgs = new ArrayList<>();
    File[] fileThemes = ThemeDownloadManager.getInstance(ctx).getDirTheme().listFiles();

    PackageManager pm = ctx.getPackageManager();
    if (fileThemes != null) {
      for (File fileTheme : fileThemes) {

        String pathTheme = fileTheme.getAbsolutePath();

        if (!TextUtils.isEmpty(pathTheme)) {
          File fPath = new File(pathTheme);
          if (fPath.exists()) {
            PackageInfo packageInfo = pm.getPackageArchiveInfo(pathTheme, 0);
            if (packageInfo != null) {
              pkgs.add(packageInfo.packageName);
            }
          }
        }
      }
    }

    int[] version = StoreApi.ThemeStore.getThemesVersionCodes(ctx, pkgs);
    // Version codes are matched to package names by index, so a null or short reply leaves the
    // cache unchanged and returns null.
    if (version == null || version.length < pkgs.size()) {
      return null;
    }

    synchronized (mStoreThemeVersionMap) {
      for (int i = 0; i < pkgs.size(); i++) {
        mStoreThemeVersionMap.put(pkgs.get(i), version[i]);
      }
    }

    // Returns the cache itself; entries from earlier checks stay in it because nothing removes
    // them.
    return mStoreThemeVersionMap;
  }

  public int getNewestVersion(String themePkg) {
    synchronized (mStoreThemeVersionMap) {
      if (mStoreThemeVersionMap.containsKey(themePkg)) {
        return mStoreThemeVersionMap.get(themePkg);
      }
    }
    // -1 means the package has no cached store version.
    return -1;
  }
}
