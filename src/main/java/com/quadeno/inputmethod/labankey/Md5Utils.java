package com.quadeno.inputmethod.labankey;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Checks downloaded files against the MD5 sums their servers give.
 */
public final class Md5Utils {
    private Md5Utils() {
    }

    public static String md5Hash(String text) {
        return Md5.md5(text);
    }

    /**
     * False for an empty sum or a file that can't be read; the case of the hex digits is ignored.
     */
    public static boolean checkMD5(String md5, File file) {
        if (TextUtils.isEmpty(md5) || file == null) {
            return false;
        }
        final MessageDigest digest = Md5.digest();
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            return false;
        }
        return md5.equalsIgnoreCase(Md5.hex(digest.digest()));
    }

    public static boolean checkMd5(String md5, String filePath) {
        return checkMD5(md5, new File(filePath));
    }
}
