/*
 * Tests the zip helpers on a small archive built in a temporary folder: full extraction keeps the
 * folder tree, single-entry extraction writes one file by its base name, and a folder swap
 * replaces the old content. Also checks the MD5 helpers against the known sum of the bytes "abc",
 * in both string-path and File forms.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unzipping a downloaded package and checking a download's MD5 sum. */
@RunWith(RobolectricTestRunner.class)
public class UnzipUtilTest {
    /**
     * JUnit creates and deletes this folder around each test, so the fixed names "theme.zip",
     * "out" and "one" cannot clash between tests.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Builds an archive with one explicit folder entry and two files, one of them nested a level
     * deeper, so extraction must create intermediate folders.
     */
    private File zip() throws Exception {
        final File zip = mTemp.newFile("theme.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("theme/"));
            out.putNextEntry(new ZipEntry("theme/config.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("theme/img/bg.png"));
            out.write(new byte[] {1, 2, 3});
        }
        return zip;
    }

    @Test
    public void unzipKeepsFoldersAndExtractFileTakesOneEntryByName() throws Exception {
        final File zip = zip();
        final File dest = mTemp.newFolder("out");
        UnzipUtil.unzip(zip.getPath(), dest.getPath());
        assertEquals("{}", new String(Files.readAllBytes(new File(dest, "theme/config.json").toPath()),
                StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dest, "theme/img/bg.png").toPath()));

        // Only a path, not a created folder: extractFile has to make the folder "one" itself and
        // puts the entry there under its last name part, bg.png.
        final File one = new File(mTemp.getRoot(), "one");
        UnzipUtil.extractFile(zip.getPath(), "theme/img/bg.png", one.getPath());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(one, "bg.png").toPath()));
        // An entry name not in the archive must raise FileNotFoundException rather than write an
        // empty file.
        try {
            UnzipUtil.extractFile(zip.getPath(), "theme/none.png", one.getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void moveToCorrectFolderReplacesTheOldFolder() throws Exception {
        final File src = mTemp.newFolder("new");
        assertTrue(new File(src, "a.txt").createNewFile());
        final File dest = mTemp.newFolder("themes", "t1");
        assertTrue(new File(dest, "old.txt").createNewFile());
        // After the move the destination holds only the new content, old.txt is gone, and the
        // source folder no longer exists.
        assertTrue(UnzipUtil.moveToCorrectFolder(src, dest));
        assertTrue(new File(dest, "a.txt").exists());
        assertFalse(new File(dest, "old.txt").exists());
        assertFalse(src.exists());
    }

    @Test
    public void md5CheckComparesTheFileSumIgnoringCase() throws Exception {
        final File file = mTemp.newFile("dict.bin");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // The upper-case expected sum still matches, so the comparison ignores case.
        assertTrue(Md5Utils.checkMd5("900150983CD24FB0D6963F7D28E17F72", file.getPath()));
        assertFalse(Md5Utils.checkMD5("900150983cd24fb0d6963f7d28e17f73", file));
        // An empty expected sum gives false rather than matching anything.
        assertFalse(Md5Utils.checkMD5("", file));
        // A missing file gives false instead of throwing.
        assertFalse(Md5Utils.checkMd5("900150983cd24fb0d6963f7d28e17f72", new File(mTemp.getRoot(), "none").getPath()));
    }
}
