package com.quadeno.inputmethod.labankey;

import com.quadeno.inputmethod.labankeycloud.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks zip files (downloaded dictionaries, restored backups, libraries inside the APK) and
 * moves or deletes the folders they land in.
 */
public final class UnzipUtil {
    private UnzipUtil() {
    }

    /**
     * Extracts every entry of the zip under destDir, keeping the entries' folders.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            final String destRoot = new File(destDir).getCanonicalPath() + File.separator;
            for (ZipEntry entry : Collections.list(zip.entries())) {
                final File out = new File(destDir, entry.getName());
                if (!(out.getCanonicalPath() + File.separator).startsWith(destRoot)) {
                    throw new IOException("Zip entry " + entry.getName() + " is outside " + destDir);
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    copy(zip.getInputStream(entry), out);
                }
            }
        }
    }

    /**
     * Extracts one entry into outputDir under its own file name.
     *
     * @throws FileNotFoundException when the zip has no such entry
     */
    public static void extractFile(String zipPath, String entryName, String outputDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            final ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new FileNotFoundException(entryName + " is not in " + zipPath);
            }
            new File(outputDir).mkdirs();
            copy(zip.getInputStream(entry), new File(outputDir, new File(entryName).getName()));
        }
    }

    /**
     * Puts src where dest is, replacing whatever dest held; false when it can't be moved.
     */
    public static boolean moveToCorrectFolder(File src, File dest) {
        deleteFileOrFolder(dest);
        dest.getParentFile().mkdirs();
        return src.renameTo(dest);
    }

    public static void deleteFileOrFolder(File file) {
        FileUtils.deleteRecursively(file);
    }

    private static void copy(InputStream in, File out) throws IOException {
        try (InputStream input = in) {
            FileUtils.saveFile(out, input);
        }
    }
}
