package com.quadeno.inputmethod.labankeycloud;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.Installation;
import com.quadeno.inputmethod.labankey.Md5;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.service.monitor.BackToSettingsMonitorService;
import com.quadeno.labankey.service.monitor.BackToSetupMonitorService;
import com.quadeno.labankey.settings.async.SendUserFeedbackAsync;
import com.quadeno.labankey.settings.ui.activity.ActivateLabanKeyActivity;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the keyboard app: device and network state, the files backed up to Drive, request
 * keys, text clean-up for Vietnamese, and the steps that send the user to enable the keyboard.
 */
public final class LabanKeyUtils {
    private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm";

    private LabanKeyUtils() {
    }

    // ---- Device

    /**
     * The device's Android id, or this installation's id where the system has none.
     */
    public static String getDeviceId(Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : Installation.id(context);
    }

    public static String getDeviceName() {
        final String model = Build.MODEL;
        return model.startsWith(Build.MANUFACTURER) ? model : Build.MANUFACTURER + " " + model;
    }

    /**
     * "widthxheight" in pixels.
     */
    public static String getScreenSize(Context context) {
        return FileUtils.getResolutionScreen(context);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(Context context) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        }
        return powerManager.isScreenOn();
    }

    public static boolean isInMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Systems before KitKat have no colour emoji font, so emoji are drawn from images there.
     */
    public static boolean isUseDrawableToDisplayEmoji() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    public static boolean isWiFiConnected(Context context) {
        return NetworkUtils.isWifiConnected(context);
    }

    public static boolean isEngLocale(String locale) {
        return locale != null && locale.toLowerCase(Locale.US).startsWith("en");
    }

    public static boolean isUserGoogleAccountConnected(Context context) {
        return Config.getBooleanPref(context, BackupActivity.GG_DRIVE_CONNECTED_PREF, false);
    }

    // ---- Network

    /**
     * The body of a GET, or null when it fails.
     */
    public static String readStringFromUrl(String url) {
        try (InputStream in = new URL(Servers.map(url)).openStream()) {
            return FileUtils.readString(in);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- Request keys

    public static String getLogKey(String originKey, String deviceId, String timeStamp) {
        return Md5.md5(Md5.md5(originKey + deviceId) + timeStamp);
    }

    public static String getFeedbackKey(SendUserFeedbackAsync.FeedbackInfo info, String timeStamp) {
        return Md5.md5(Md5.md5(info.getKey() + info.getFeedbackContent()) + timeStamp);
    }

    /**
     * The emoji counter of an emoji picked from the suggestions: the keyword it was found by, then
     * the emoji.
     */
    public static String getEmojiLogKey(String emoji, String keyword) {
        return (keyword == null ? "" : keyword) + "_" + emoji;
    }

    // ---- Dates

    public static String parseDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Reads a date such as "2016-05-20T09:15:30.123Z" or "2016-05-20T16:15:30+07:00".
     */
    public static Date parseRFC3339Date(String date) throws ParseException {
        String text = date.trim();
        if (text.endsWith("Z") || text.endsWith("z")) {
            text = text.substring(0, text.length() - 1) + "+0000";
        } else {
            final int colon = text.lastIndexOf(':');
            // "+07:00" becomes "+0700".
            text = text.substring(0, colon) + text.substring(colon + 1);
        }
        final String pattern = text.indexOf('.') > 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }

    // ---- Text

    public static int countWord(String text) {
        final String trimmed = text == null ? "" : text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    public static String removeEnterCharacter(String text) {
        return text.replace("\r", "").replace("\n", "");
    }

    /**
     * A shortcut is one word: the separator ':' of the shortcut file and white space are dropped.
     */
    public static String removeUnacceptableCharsInShortcutMode(String text) {
        return text.replaceAll("[:\\s]", "");
    }

    /**
     * The text without its Vietnamese marks: "Tiếng Việt" gives "Tieng Viet", "đường" gives "duong".
     */
    public static String removeVietnamesePunctuation(String text) {
        final String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").replace('đ', 'd').replace('Đ', 'D');
    }

    /**
     * Keeps letters of the Vietnamese alphabet, with their marks, and spaces.
     */
    public static String removeNotVietnameseAlphabetCharacter(String text) {
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            final String bare = removeVietnamesePunctuation(String.valueOf(c)).toLowerCase(Locale.US);
            if (c == ' ' || (bare.length() == 1 && bare.charAt(0) >= 'a' && bare.charAt(0) <= 'z'
                    && "fjwz".indexOf(bare.charAt(0)) < 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- Files backed up to Drive

    /**
     * The settings file as it is on disk; null when it can't be read.
     */
    public static String getSharedReferenceFileContent(Context context) {
        try {
            return FileUtils.getSharedPrefFileContent(context);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces the settings file with the content and has the preferences this process holds
     * read it again, so the restored settings are what the app reads (and writes back) next.
     */
    @SuppressWarnings("deprecation")
    public static boolean savePreferenceFile(String content, Context context) {
        try {
            FileUtils.savePreferenceFile(context, content);
        } catch (IOException e) {
            return false;
        }
        // Opening with MODE_MULTI_PROCESS reloads a preferences file changed on disk.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        return true;
    }

    public static String getPersonalDictionaryFileContent(Context context) {
        try {
            return FileUtils.getPersonalDictionaryContent(context);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean savePersonalDictionaryFile(String content, Context context) {
        try {
            FileUtils.savePersonalDictionaryFile(context, content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Two lines, "Device:<name>" and "Time:<now>", which the restore screen shows.
     */
    public static String getConfigContent(Context context) {
        return "Device:" + getDeviceName() + "\nTime:" + parseDate(new Date());
    }

    // ---- Screens

    /**
     * Makes the list as tall as all its rows, for a list inside a scrolling view.
     */
    public static void updateListViewHeightBasedOnChildrenView(ListView listView) {
        final ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            final View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static void navigateToActivateActivitySafely(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, ActivateLabanKeyActivity.class));
        } catch (ActivityNotFoundException e) {
            // Nothing to go to: stay on this screen.
        }
    }

    public static CustomDialog requestEnableLabankeyAndAutoBackToSettingsActivity(Activity activity) {
        return requestEnableLabankey(activity, BackToSettingsMonitorService.class);
    }

    public static CustomDialog requestEnableLabankeyAndAutoBackToSetupActivity(Activity activity) {
        return requestEnableLabankey(activity, BackToSetupMonitorService.class);
    }

    /**
     * Explains the step, then opens the system's keyboard list; the monitor service brings the
     * user back once this keyboard is enabled there.
     */
    private static CustomDialog requestEnableLabankey(final Activity activity, final Class<?> monitor) {
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitle(R.string.enable_keyboard_title);
        dialog.setMessage(R.string.enable_keyboard_message);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                activity.startService(new Intent(activity, monitor));
                activity.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            }
        });
        dialog.show();
        return dialog;
    }
}
