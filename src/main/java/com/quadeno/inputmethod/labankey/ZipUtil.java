/*
 * Packs a list of files into one zip archive at the given path, with one entry for each file. zip
 * opens the output and, for each file, starts an entry before addFile streams that file's bytes
 * through a 4 KB buffer. The archive stream is closed in a finally block even if a file fails to
 * read.
 */
package com.quadeno.inputmethod.labankey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    private static final int BUFFER_SIZE = 4096;

    public static void zip(File[] files, String zippedFilePath) throws IOException {
        // A null or empty array returns before the output file is opened, so no archive is
        // created.
        if (files == null || files.length <= 0) {
            return;
        }
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zippedFilePath)));
        try {
            for (File file : files) {
                // Entries use only the base name, so two files with the same name from different
                // directories make ZipOutputStream throw a ZipException.
                ZipEntry zipEntry = new ZipEntry(file.getName());
                zos.putNextEntry(zipEntry);
                addFile(zos, file);
            }
        } finally {
            zos.close();
        }
    }

    private static void addFile(ZipOutputStream zos, File file) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = in.read(buffer, 0, BUFFER_SIZE)) > 0) {
                zos.write(buffer, 0, bytesRead);
            }
        } finally {
            in.close();
        }
    }

}
