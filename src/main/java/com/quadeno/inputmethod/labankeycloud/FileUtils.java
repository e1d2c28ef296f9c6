/*
 * Reads and writes app-private text, byte and bitmap files, and deletes single files or whole
 * directory trees. Text paths are resolved against Context.getFilesDir(). The preference helpers
 * reach the sibling shared_prefs directory through a ".." segment, so savePreferenceFile writes
 * the same file that getSharedPrefFileContent reads. Text is read through readString, which
 * decodes UTF-8, while the text writer uses the platform default charset. Streams opened here are
 * closed in finally blocks, and the delete helpers report their outcome as booleans instead of
 * throwing.
 */
package com.quadeno.inputmethod.labankeycloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

public class FileUtils {
	/**
	 * @return get resolution screen as "widthxheight"
	 */
	public static String getResolutionScreen(Context c) {
		// The resources' current display metrics give the pixel size; for example, a width of 1080
		// and a height of 1920 produce "1080x1920".
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		return String.valueOf(width) + "x" + String.valueOf(height);
	}

	public static String getSharedPrefFileContent(Context context) throws IOException {
		// getFilesDir() sits inside the app data directory, so "../shared_prefs" points at its
		// sibling, where the default SharedPreferences file <package>_preferences.xml lives. No
		// existence check is made here, so a missing file surfaces as a FileNotFoundException from
		// readStringContent.
		File sharePreferencesFile = new File(context.getFilesDir(),
				"../shared_prefs/" + context.getPackageName() + "_preferences.xml");
		return readStringContent(sharePreferencesFile);
	}

	public static String getPersonalDictionaryContent(Context context) throws IOException {
		File sharePreferencesFile = new File(context.getFilesDir(), BackupActivity.PERSONAL_DICTIONARY_FILE_NAME);
		// Returns null, not an empty string, when no dictionary file has been written yet, so
		// callers can tell that apart from an empty file.
		return sharePreferencesFile.exists() ? readStringContent(sharePreferencesFile) : null;
	}

	public static String getFileContent(Context context, String fileName) throws IOException {
		File file = new File(context.getFilesDir(), fileName);
		return file.exists() ? readStringContent(file) : null;
	}

	/**
	 * Closes the file in finally, so a read or decode IOException still releases the handle; the
	 * exception then propagates to the caller.
	 */
	private static String readStringContent(File prefFile) throws IOException {
		String content;
		InputStream inputStream = new FileInputStream(prefFile);
		try {
			content = readString(inputStream);
		} finally {
			inputStream.close();
		}
		return content;
	}

	public static String readString(InputStream is) throws IOException {
		// Reads up to 2048 chars at a time until read returns -1. The stream is not closed here,
		// so the caller keeps ownership of it.
		char[] buffers = new char[2048];
		Reader reader = new InputStreamReader(is, "UTF-8");
		int n;
		StringBuilder out = new StringBuilder();
		while ((n = reader.read(buffers)) >= 0) {
			out.append(buffers, 0, n);
		}
		return out.toString();
	}

	public static void savePreferenceFile(Context context, String newContent) throws IOException {
		// Saved where getSharedPrefFileContent reads it: the default preferences file.
		saveFile(context, newContent, "../shared_prefs/" + context.getPackageName() + "_preferences.xml");
	}

	public static void savePersonalDictionaryFile(Context context, String newContent) throws IOException {
		saveFile(context, newContent, BackupActivity.PERSONAL_DICTIONARY_FILE_NAME);
	}

	public static void saveFile(Context context, String newContent, String fileName) throws IOException {
		File file = new File(context.getFilesDir(), fileName);
		// createNewFile needs the parent directory to exist already. The FileOutputStream opened
		// next truncates any existing file, so each save replaces the whole content instead of
		// appending.
		if (!file.exists()) {
			file.createNewFile();
		}
		FileOutputStream fOut = new FileOutputStream(file);
		OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
		try {
			myOutWriter.write(newContent);
			myOutWriter.flush();
		} finally {
			// The nested finally closes fOut even if closing the writer throws. Closing the writer
			// normally closes fOut as well, and a second close has no effect.
			try {
				myOutWriter.close();
			} finally {
				fOut.close();
			}
		}
	}

	public static void saveFile(File toFile, byte[] bytes) throws IOException {

		// Null or empty input returns before touching the disk, so an existing file keeps its old
		// content and no empty file is created.
		if (bytes == null || bytes.length == 0) {
			return;
		}
		if (!toFile.exists()) {
			toFile.createNewFile();
		}
		BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(toFile));
		try {
			outStream.write(bytes, 0, bytes.length);
			outStream.flush();
		} finally {
			outStream.close();
		}
	}
	
	public static void saveFile(File toFile, Bitmap b, Bitmap.CompressFormat format) throws IOException {

		// A null bitmap is a no-op, and like empty bytes above it leaves any existing file
		// untouched.
		if (b == null) {
			return;
		}
		if (!toFile.exists()) {
			toFile.createNewFile();
		}
		BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(toFile));
		try {
			// Quality 80 of 100 applies to lossy formats such as JPEG; the PNG encoder ignores the
			// quality value.
			b.compress(format, 80, outStream);
			outStream.flush();
		} finally {
			outStream.close();
		}
	}
	
	/**
	 * Copies in 4 KB chunks until read returns -1. The input stream is not closed here, so the
	 * caller still owns it and must close it.
	 */
	public static void saveFile(File toFile, InputStream is) throws IOException {
		if (!toFile.exists()) {
			toFile.createNewFile();
		}
		
		OutputStream output = new FileOutputStream(toFile);
		try {
		    byte[] buffer = new byte[4 * 1024];
		    int read;

		    while ((read = is.read(buffer)) != -1) {
		        output.write(buffer, 0, read);
		    }

		    output.flush();
		} finally {
		    output.close();
		}
	}

	public static boolean deleteRecursively(File dir) {
        // Works depth-first: children are deleted before their parent, because File.delete fails
        // on a non-empty directory. The children's own results are ignored, so a failure deep in
        // the tree shows only as a false from the final delete of dir. listFiles returns null on
        // an I/O error, and that case is skipped.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
	            for (File child : children) {
	                deleteRecursively(child);
	            }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
	
	public static boolean deleteFilteredFiles(File directory, FilenameFilter fileNameFilter){
	    // Returns false when directory is not a directory or listing fails. If the filter matches
	    // nothing, the result is true because nothing needed deleting. Only top-level entries
	    // accepted by the filter are removed, each one recursively.
	    boolean allDeleted = false;
	    if (directory.isDirectory()) {
	        File[] files = directory.listFiles(fileNameFilter);
	        if (files != null) {
		        allDeleted = true;
		        for (File file : files) {
		            if (!deleteRecursively(file)) {
		            	allDeleted = false;
		            }
		        }
	        }
	    }
	    return allDeleted;
	}
	
	/**
	 * Returns true only when a non-null stream closed without an IOException. Swallowing the
	 * exception lets it be used inside finally blocks without hiding an earlier exception.
	 */
	public static boolean safeCloseStream(final Closeable stream) {
		boolean result = false;
		if (stream != null) {
			try {
				stream.close();
				result = true;
			} catch (IOException ex) {
			}
		}
		return result;
	}

	public static byte[] readBytes(final File file) throws IOException {
		byte[] output = null;
		if (file != null) {
			ByteArrayOutputStream byteArrayOutputStream = null;
			BufferedInputStream bufferedInputStream = null;
			try {
				byteArrayOutputStream = new ByteArrayOutputStream();
				// A missing file is caught below and logged, so the method returns null instead of
				// throwing. Other IOExceptions still propagate after both streams are closed. A
				// null file also yields null.
				bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
				int readBufferLen = 1024 * 4;
				byte[] readBuffer = new byte[readBufferLen];
				int readNumber = 0;
				while ((readNumber = bufferedInputStream.read(readBuffer, 0, readBufferLen)) > 0) {
					byteArrayOutputStream.write(readBuffer, 0, readNumber);
				}
				output = byteArrayOutputStream.toByteArray();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				safeCloseStream(byteArrayOutputStream);
				safeCloseStream(bufferedInputStream);
			}
		}

		return output;
	}

	public static FileDescriptor getExternalBinaryFileDescriptor(File externalFile) {
		FileDescriptor fd = null;
		if (externalFile != null) {
			FileInputStream fileIn = null;
			try {
				fileIn = new FileInputStream(externalFile);
				if (fileIn != null) {
					// Os.dup creates a second descriptor for the same open file, so it stays valid
					// after fileIn is closed below. The caller owns the returned descriptor. Open
					// or dup failures are swallowed and yield null.
					fd = Os.dup(fileIn.getFD());
				}
			} catch (IOException | ErrnoException e) {
	
			} finally {
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException e) {
	
					}
				}
			}
		}
		return fd;
	}

	/**
	 * Determine if file is exists or not
	 * 
	 * @param filePath
	 *            File path to check
	 * @return File is exists or not
	 */
	public static boolean isFileExist(String filePath) {
		boolean isFileExist = false;
		try {
			File file = new File(filePath);
			// Requires a regular file, so a directory at filePath gives false. new File(null)
			// throws NullPointerException, and the catch turns that into false.
			isFileExist = file.exists() && file.isFile();
		} catch (Exception e) {
			// Do nothing
		}
		return isFileExist;
	}

	/**
	 * Remove file if it is exists
	 * 
	 * @param filePath
	 *            File path
	 * @return Always false
	 */
	public static boolean removeFileIfExist(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			try {
				File file = new File(filePath);
				// Only regular files are deleted; a directory at filePath is left in place. The
				// result of delete is not reported.
				if (file.exists() && file.isFile()) {
					file.delete();
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		return false;
	}
}
