/*
 * Reads a theme zip archive back into a CustomizationInfo. The JSON in the "info" entry picks the
 * class: a SharedCustomizationInfo when it has a "sharedId" key, otherwise a plain
 * CustomizationInfo, which then parses itself for the given platform. The snapshot image and any
 * background image that is not a built-in pattern are copied from the same zip into new files
 * under the app's files directory. Their URIs in the info are replaced with file URIs. The
 * returned info has id -1, and the zip is closed in finally on every path, including thrown
 * exceptions.
 */
package com.quadeno.inputmethod.labankey.customization.io;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankeycloud.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeImporter implements Const {
    private Context context;

    public ThemeImporter(Context context) {
        this.context = context;
    }

    /**
     * Import a theme from a zip file created on Android
     *
     * @param zipFilePath file path
     * @return the imported theme's information
     */
    public CustomizationInfo importThemeFrom(String zipFilePath) throws IOException {
        // Themes created on Android need no platform translation, so this overload passes ANDROID.
        return importThemeFrom(zipFilePath, CustomizationInfo.PLATFORM.ANDROID);
    }

    /**
     * Import a theme from a zip file, copying its snapshot and background image into the app's files
     *
     * @param zipFilePath a path to zip file that was archived from a theme
     * @param platform    theme's creation platform
     * @return the imported theme's information
     */
    public CustomizationInfo importThemeFrom(String zipFilePath, CustomizationInfo.PLATFORM platform) throws IOException {
        ZipFile zip = new ZipFile(zipFilePath);
        try {
        ZipEntry entry = zip.getEntry(sInfoEntryName);
        InputStream is = zip.getInputStream(entry);
        String themeString = FileUtils.readString(is);
        is.close();
        CustomizationInfo themeInfo;
        try {
            JSONObject json = new JSONObject(themeString);
            // Only the presence of the key matters, not its value; a "sharedId" of null or empty
            // still yields a SharedCustomizationInfo.
            if (json.has("sharedId")) {
                themeInfo = new SharedCustomizationInfo();
            } else {
                themeInfo = new CustomizationInfo();
            }
            themeInfo.parse(new JSONObject(themeString), platform);
        } catch (JSONException exception) {
            // Wrapping the JSON error means callers handle a single exception type for both
            // unreadable archives and malformed theme descriptions.
            throw new IOException(exception);
        }

        // The id is set to -1 whatever the JSON held, so update() and deleteForeverAndEver() in
        // CustomizationDb match no row until an insert returns a real id.
        themeInfo.id = -1;

        if (!TextUtils.isEmpty(themeInfo.snapshotUri)) {
            // The file is named after the current time in milliseconds, so two imports in the same
            // millisecond would pick the same name.
            File file = new File(context.getFilesDir(), String.valueOf(System.currentTimeMillis()));
            file.createNewFile();
            entry = zip.getEntry(themeInfo.snapshotUri);
            is = zip.getInputStream(entry);
            FileUtils.saveFile(file, is);
            is.close();
            themeInfo.snapshotUri = Uri.fromFile(file).toString();
        }

        if (!TextUtils.isEmpty(themeInfo.keyboardBgUri)) {
            // An iOS background given as digits only is an index into the built-in patterns and is
            // replaced by the translated pattern value, with no zip entry read.
            if (platform.isIOs() && TextUtils.isDigitsOnly(themeInfo.keyboardBgUri)) {
                try {
                    themeInfo.keyboardBgUri = new CustomizationInfo.IOSTranslator().patternBackground(themeInfo.keyboardBgUri);
                } catch (IndexOutOfBoundsException exception) {
                    // unknown iOS pattern index
                    throw new ImportException(context.getString(R.string.theme_not_compatible));
                }
            } else if (!themeInfo.keyboardBgUri.startsWith("pattern")) {
                // Values starting with "pattern" skip this branch and are kept unchanged. Anything
                // else names a zip entry to extract.
                File file = new File(context.getFilesDir(), String.valueOf(System.currentTimeMillis()));
                // A timestamp name may already be taken, for example by the snapshot file created
                // in the same millisecond just above. In that case createNewFile returns false and
                // a fresh timestamp is tried until one is free.
                while (!file.createNewFile()) {
                    file = new File(context.getFilesDir(), String.valueOf(System.currentTimeMillis()));
                }
                entry = zip.getEntry(themeInfo.keyboardBgUri);
                is = zip.getInputStream(entry);
                FileUtils.saveFile(file, is);
                is.close();
                themeInfo.keyboardBgUri = Uri.fromFile(file).toString();
            }
        }

            return themeInfo;
        } finally {
            zip.close();
        }
    }

    /**
     * An IOException subtype whose message comes from a string resource, so callers can tell an
     * incompatible theme apart from other I/O failures.
     */
    public static class ImportException extends IOException {
        public ImportException(String message) {
            super(message);
        }
    }
}
