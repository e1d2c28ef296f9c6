/*
 * Builds the list of keyboard themes from three sources, in order: custom themes from the
 * customization database, community-shared themes and downloaded theme APKs, then the built-in
 * themes. Each source appends ThemeInfo records to one shared list and stamps favoriteAt from a
 * favorites map looked up by getThemeKey. Downloaded archives are opened by path through
 * PackageManager, and their resources are parsed into theme objects. Single-theme packages and
 * community themes are merged and sorted newest first, and multi-theme packages follow them. The
 * toolbox variant then reorders the whole list by favorite time, falling back to modification
 * time.
 */
package com.quadeno.inputmethod.labankey.themestore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.CustomizationThemeObject;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.database.DBHelper;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalThemeObject;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemesParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ThemeInfo {
    public String themeId;
    public String themeName;
    public String packageName;
    public String themeDescription;
    public String snapshotName;
    // group label of a theme for listing in ToolBox
    public String groupName;
    /**
     * Stays 0 unless the theme's key is in the favorites map; larger values sort first in the
     * toolbox list.
     */
    public long favoriteAt;
    /**
     * Sort key taken from the snapshot file or the APK file; it stays 0 for built-in themes and
     * when the snapshot file is missing.
     */
    public long lastModified;

    /**
     * Values for type; records that get neither keep the default 0.
     */
    public static final int TYPE_COMMUNITY = 1;
    public static final int TYPE_SINGLE = 2;

    public int versionCode;
    /**
     * Absolute path of the downloaded APK; a non-empty value is what isDownloadedTheme checks.
     */
    public String filePath;
    public boolean isCommunity = false;
    public int type;

    public ThemeInfo() {
    }

    public String getThemeId() {
        return themeId;
    }

    // Check là theme custom
    public boolean isCustom() {
        // TextUtils.equals also handles a null packageName, so built-in themes return false.
        return TextUtils.equals(packageName, CustomizationThemeObject.PKG_CUSTOMIZATION);
    }

    public boolean isDownloadedTheme() {
        return !TextUtils.isEmpty(filePath);
    }

    public File getFileDownloaded() {
        // Looks for a file named exactly after the package inside THEME_PATH.
        File file = new File(ThemeDownloadManager.THEME_PATH, packageName);
        return file;
    }

    public boolean isExistsTheme() {
        File fileInstall = getFileDownloaded();
        return fileInstall.exists();
    }

    // Kiểm tra theme đã được install trong device chưa
    public boolean isExistsInstallTheme(Context mCtx) {
        // Checks the packages installed on the device, not the downloaded file;
        // NameNotFoundException means the package is not installed.
        PackageManager pm = mCtx.getPackageManager();
        boolean isExists = true;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            isExists = false;
        }
        return isExists;
    }

    public String getThemeKey() {
        // Key used to match the favorites map; for example, package "p.q" and name "Blue" give
        // "p.q_Blue", while a built-in theme with no package gives just "Blue".
        return TextUtils.isEmpty(packageName) ? themeName : (packageName + "_" + themeName);
    }

    public static ThemeInfo initThemeInfo(PackageManager pm, PackageInfo packageInfo, ExternalThemeObject themeObject, String pathTheme) {
        // Leaves favoriteAt, lastModified and type at their defaults for the caller to fill in.
        ThemeInfo info = new ThemeInfo();
        info.themeName = themeObject.mThemeName;
        info.packageName = themeObject.mPackageName;
        info.themeDescription = themeObject.mThemeSummary;
        info.snapshotName = themeObject.mSnapshotName;
        info.versionCode = packageInfo.versionCode;
        info.filePath = pathTheme;
        // Uses the APK's application label, so every theme from one package shares the same group.
        info.groupName = packageInfo.applicationInfo.loadLabel(pm).toString();
        return info;
    }

    // Thêm các theme có sẵn vào list ToolBox
    private static void addInternalThemes(Context mCtx, List<ThemeInfo> themeList, HashMap<String, Long> hashFavoriteThemes) {
        ThemeInfo info = null;
        int index = 0;
        // Read in step with KEYBOARD_THEMES through index, so the array needs at least as many
        // entries as there are built-in themes.
        String[] themeDesc = mCtx.getResources().getStringArray(R.array.keyboard_layout_modes);

        String groupNameInternaltheme = mCtx.getResources().getString(R.string.themestore_default);
        for (KeyboardTheme theme : KeyboardTheme.KEYBOARD_THEMES) {
            info = new ThemeInfo();
            // A null package makes the key just the theme name, and the null filePath keeps
            // isDownloadedTheme false.
            info.packageName = null;
            info.themeName = theme.mThemeName;
            info.themeDescription = themeDesc[index];
            info.snapshotName = null;
            info.versionCode = 0;
            info.groupName = groupNameInternaltheme;
            if (hashFavoriteThemes.containsKey(info.getThemeKey())) {
                // Checking containsKey first avoids unboxing a null Long.
                info.favoriteAt = hashFavoriteThemes.get(info.getThemeKey());
            }
            index++;
            themeList.add(info);
        }
    }

    private static void addCustomThemes(Context mCtx, List<ThemeInfo> themeList, HashMap<String, Long> hashFavoriteThemes) {
        CustomizationDb db = CustomizationDb.getIntance(mCtx);
        List<CustomizationInfo> customList = db.customThemes.loadAll();
        for (CustomizationInfo customInfo : customList) {
            ThemeInfo info = customInfo.toTheme();
            info.groupName = mCtx.getString(R.string.custom_theme_label);
            info.themeDescription = mCtx.getString(R.string.custom_theme_label);
            if (!TextUtils.isEmpty(info.snapshotName) && info.snapshotName.contains("file://")) {
                String path = info.snapshotName.replace("file://", "");
                File snapshotFile = new File(path);
                if (snapshotFile.exists()) {
                    info.lastModified = snapshotFile.lastModified();
                }
            }
            if (hashFavoriteThemes.containsKey(info.getThemeKey())) {
                info.favoriteAt = hashFavoriteThemes.get(info.getThemeKey());
            }
            themeList.add(info);
        }
    }

    private static void addDownloadedThemes(Context mCtx, List<ThemeInfo> themeList, HashMap<String, Long> hashFavoriteThemes) {
        ThemeDownloadManager themeManager = ThemeDownloadManager.getInstance(mCtx);
        // Community themes and one-theme packages are collected here together so they can be
        // sorted as one list below.
        final ArrayList<ThemeInfo> arrSingleThemeCommunity = new ArrayList<>();
        CustomizationDb db = CustomizationDb.getIntance(mCtx);
        List<SharedCustomizationInfo> customList = db.customThemes.loadAllFromCommunity();
        for (SharedCustomizationInfo customInfo : customList) {
            ThemeInfo info = customInfo.toTheme();
            info.groupName = mCtx.getString(R.string.single_theme);
            // Falls back to a generic label when the shared name is empty.
            info.themeDescription = TextUtils.isEmpty(customInfo.sharedName) ? mCtx.getString(R.string.theme) : customInfo.sharedName;
            info.isCommunity = true;
            info.type = TYPE_COMMUNITY;
            if (!TextUtils.isEmpty(info.snapshotName) && info.snapshotName.contains("file://")) {
                String path = info.snapshotName.replace("file://", "");
                File snapshotFile = new File(path);
                if (snapshotFile.exists()) {
                    info.lastModified = snapshotFile.lastModified();
                }
            }
            if (hashFavoriteThemes.containsKey(info.getThemeKey())) {
                info.favoriteAt = hashFavoriteThemes.get(info.getThemeKey());
            }
            arrSingleThemeCommunity.add(info);
        }

        HashSet<String> hashPackageName = new HashSet<>();
        ArrayList<ThemeInfo> listGroupThemes = new ArrayList<>();
        PackageManager pm = mCtx.getPackageManager();
        // listFiles returns null if the directory is missing or cannot be read, and the null check
        // then skips the scan.
        File[] fileThemes = themeManager.getDirTheme().listFiles();
        if (fileThemes != null) {
            List<File> arrFileThemes = new ArrayList<>();
            Collections.addAll(arrFileThemes, fileThemes);
            // Files are handled newest first; listGroupThemes is never re-sorted, so multi-theme
            // packages keep this order.
            Collections.sort(arrFileThemes, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });
            for (File fileTheme : arrFileThemes) {
                String pathTheme = fileTheme.getAbsolutePath();
                if (!TextUtils.isEmpty(pathTheme)) {
                    File fPath = new File(pathTheme);
                    if (fPath.exists()) {
                        try {
                            //Lấy package theme
                            PackageInfo packageInfo = pm.getPackageArchiveInfo(pathTheme, 0);
                            // Only archives whose package is recorded as downloaded are used;
                            // other files in the directory are ignored.
                            if (packageInfo != null && !TextUtils.isEmpty(packageInfo.packageName) && themeManager.isExistsThemePackageDownloaded(packageInfo.packageName)) {
                                ApplicationInfo appInfo = packageInfo.applicationInfo;
                                // Pointing the source paths at the archive lets
                                // getResourcesForApplication read resources from an APK that is
                                // not installed.
                                appInfo.sourceDir = pathTheme;
                                appInfo.publicSourceDir = pathTheme;

                                Resources resources = pm.getResourcesForApplication(appInfo);
                                List<ExternalThemeObject> themes = ThemesParser.parseMapping(resources, packageInfo);
                                // A package mapping more than one theme also gets entries from its
                                // pack info, added to the group list ahead of its individual
                                // themes.
                                if (themes.size() > 1) {
                                    List<ExternalThemeObject> themesForPack = ThemesParser.parsePackInfo(resources, packageInfo);
                                    for (ExternalThemeObject themeObject : themesForPack) {
                                        ThemeInfo info = initThemeInfo(pm, packageInfo, themeObject, pathTheme);
                                        if (hashFavoriteThemes.containsKey(info.getThemeKey())) {
                                            info.favoriteAt = hashFavoriteThemes.get(info.getThemeKey());
                                        }
                                        info.lastModified = fileTheme.lastModified();
                                        hashPackageName.add(info.packageName);
                                        listGroupThemes.add(info);
                                    }
                                }
                                for (ExternalThemeObject themeObject : themes) {
                                    ThemeInfo info = initThemeInfo(pm, packageInfo, themeObject, pathTheme);
                                    if (hashFavoriteThemes.containsKey(info.getThemeKey())) {
                                        info.favoriteAt = hashFavoriteThemes.get(info.getThemeKey());
                                    }
                                    info.lastModified = fileTheme.lastModified();
                                    hashPackageName.add(info.packageName);
                                    // A package with exactly one theme is treated as a single
                                    // theme: it joins the community list under the single-theme
                                    // group instead of its app label.
                                    if (themes.size() == 1) {
                                        info.groupName = mCtx.getString(R.string.single_theme);
                                        info.type = TYPE_SINGLE;
                                        arrSingleThemeCommunity.add(info);
                                    } else {
                                        listGroupThemes.add(info);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        Collections.sort(arrSingleThemeCommunity, new Comparator<ThemeInfo>() {
            @Override
            public int compare(ThemeInfo o1, ThemeInfo o2) {
                // Newest first, descending by lastModified.
                return Long.valueOf(o2.lastModified).compareTo(o1.lastModified);
            }
        });

        // Singles and community themes come before multi-theme package groups.
        themeList.addAll(arrSingleThemeCommunity);
        themeList.addAll(listGroupThemes);
    }

    public static ArrayList<ThemeInfo> getThemeListForToolbox(Context mCtx) {
        return getThemeList(mCtx, true /* sort by modified time*/);
    }

    public static ArrayList<ThemeInfo> getThemeList(Context mCtx) {
        return getThemeList(mCtx, false);
    }

    private static ArrayList<ThemeInfo> getThemeList(Context mCtx, boolean bSortByModifiedTime) {
        // Loaded once and shared by every source, so all keys come from getThemeKey in the same
        // form.
        HashMap<String, Long> hashFavoriteThemes = DBHelper.getInstance(mCtx).getHashFavoriteThemes();
        ArrayList<ThemeInfo> themeList = new ArrayList<>();
        addCustomThemes(mCtx, themeList, hashFavoriteThemes);
        addDownloadedThemes(mCtx, themeList, hashFavoriteThemes);
        addInternalThemes(mCtx, themeList, hashFavoriteThemes);
        // Without sorting, the list keeps append order: custom, then downloaded, then built-in.
        if (bSortByModifiedTime) {
            // Orders by modification time first; the next sort is stable, so this order survives
            // among themes with equal favoriteAt.
            Collections.sort(themeList, new Comparator<ThemeInfo>() {
                @Override
                public int compare(ThemeInfo t1, ThemeInfo t2) {
                    return Long.valueOf(t2.lastModified).compareTo(t1.lastModified);
                }
            });
            // Final order is favoriteAt descending, with ties broken by lastModified descending;
            // for example, A(fav 0, mod 5), B(fav 0, mod 9) and C(fav 3, mod 1) end up as C, B, A.
            Collections.sort(themeList, new Comparator<ThemeInfo>() {
                @Override
                public int compare(ThemeInfo t1, ThemeInfo t2) {
                    return Long.valueOf(t2.favoriteAt).compareTo(t1.favoriteAt);
                }
            });
        }
        return themeList;
    }

}
