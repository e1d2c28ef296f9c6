package com.quadeno.inputmethod.labankey;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Ids of this installation kept in private files: a random id made on first use, and the
 * device (IMEI) id once it is known.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static final String IMEI = "IMEI";
    private static String sId;

    private Installation() {
    }

    public static synchronized String id(Context context) {
        if (sId == null) {
            final File file = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!file.exists()) {
                    write(file, UUID.randomUUID().toString());
                }
                sId = read(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sId;
    }

    /**
     * The stored device id, or null when none was written or it can't be read.
     */
    public static String imeiId(Context context) {
        final File file = new File(context.getFilesDir(), IMEI);
        if (!file.exists()) {
            return null;
        }
        try {
            final String id = read(file);
            return id.isEmpty() ? null : id;
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeImeiFile(Context context, String imei) throws IOException {
        write(new File(context.getFilesDir(), IMEI), imei == null ? "" : imei);
    }

    private static String read(File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            final byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, "UTF-8");
        }
    }

    private static void write(File file, String value) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes("UTF-8"));
        }
    }
}
