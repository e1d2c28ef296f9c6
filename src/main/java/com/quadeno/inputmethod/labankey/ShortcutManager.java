/*
 * Keeps one shared store of text shortcuts as "from:to" lines in a private file under the app's
 * files directory. getShortcutList reads and parses that file into a sorted list, add appends a
 * line, and delete copies the file to a temporary file without the matching line and renames it
 * over the original. After an add or delete, each registered listener gets the operation code and
 * the pair, and reloadSourceDictionary sends a source-changed event with empty strings.
 */
package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ShortcutManager {
    private static final String LOG_TAG = ShortcutManager.class.getSimpleName();
    public static String VIET_MACRO_FILE = "laban_macro.txt";
    /**
     * Written only as the first line of a newly created file; when reading, every line including
     * this one goes through ShortcutDefinition.parse and is kept only if that returns non-null.
     */
    public static String SHORTCUT_HEADER = "DO NOT DELETE THIS LINE***"
            + " version=1 ***\n";
    /**
     * Scratch file used by delete; it becomes the shortcut file once the copy completes.
     */
    private static final String FILE_NAME_TEMP = "laban_macro_temp.txt";
    private static ShortcutManager sInstance = null;
    public static interface ShortcutChangedListener {
        void onShortcutChanged(int operation, String from, String to);
    }
	/**
	 * Operation codes passed as the first argument of onShortcutChanged.
	 */
	public static int SHORTCUT_SOURCE_CHANGED = 1, SHORTCUT_ADDED = 2, SHORTCUT_REMOVED = 3;
    /**
     * A set, so a listener registered twice is held and notified once, in no defined order.
     */
    private Set<ShortcutChangedListener> mListeners = new HashSet<ShortcutChangedListener>();

	
	private ShortcutManager() {
	}
	
	public static ShortcutManager getInstance() {
		if (sInstance == null)
			sInstance = new ShortcutManager();
		return sInstance;
	}
	
    /**
     * If the file does not exist, the FileReader constructor throws, the exception is logged, and
     * an empty list is returned.
     */
    public ArrayList<ShortcutDefinition> getShortcutList(Context context) {
        BufferedReader fis = null;
        ArrayList<ShortcutDefinition> result = new ArrayList<ShortcutDefinition>();
        try {
            fis = new BufferedReader(new FileReader(context.getFilesDir()
                    + "/" + VIET_MACRO_FILE));
            String line;
            while ((line = fis.readLine()) != null) {
                ShortcutDefinition sd = ShortcutDefinition.parse(line);
                if (sd != null)
                    result.add(sd);
            }
        } catch (IOException e) {
        	Log.e(LOG_TAG, e.toString(), e);
		} finally {
            if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, e.toString(), e);
				}
        }
        // Sorted by ShortcutDefinition's natural ordering, so callers do not see file order.
        Collections.sort(result);
        return result;
    }
    
    public void add(Context context, String from, String to) {
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        boolean newFile = false;
        try {
            // Existence must be checked before openFileOutput, which creates the file, or the
            // header would never be written.
            File f = new File(context.getFilesDir(), VIET_MACRO_FILE);
            if (!f.exists())
                newFile = true;
            // Append mode keeps existing entries, so add(ctx, "ko", "khong") only adds the line
            // "ko:khong".
            fos = context.openFileOutput(VIET_MACRO_FILE,
                    Context.MODE_APPEND | Context.MODE_PRIVATE);
            bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            if (newFile)
                bw.write(SHORTCUT_HEADER);
            // Listeners are not notified when this write throws.
            bw.write(from + ":" + to + "\n");
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        notifyShortcutChanged(SHORTCUT_ADDED, from, to);
    }
    
    public void delete(Context context, String key, String value) {
        File f = new File(context.getFilesDir(), VIET_MACRO_FILE);
        if (!f.exists()) return;
        File f1 = new File(context.getFilesDir(), FILE_NAME_TEMP);
        BufferedReader br = null;
        BufferedWriter bw = null;
        
        // Matching is on the whole trimmed line, so every line equal to it is dropped; for
        // example, two "ko:khong" lines are both removed.
        String lineToBeRemoved = key + ":" + value;
        boolean copied = false;
        try {
            FileOutputStream fos = context.openFileOutput(
                    FILE_NAME_TEMP, Context.MODE_APPEND);
            bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            br = new BufferedReader(new FileReader(f));
            String line;
            // Copy every line except the one being removed, then replace the original file
            while ((line = br.readLine()) != null) {
                // Kept lines are written back trimmed, so surrounding whitespace in the file is
                // lost.
                line = line.trim();
                if (!line.equals(lineToBeRemoved)) {
                    bw.write(line + "\n");
                }
            }
            // Set only after the whole file has been read without an exception; otherwise the
            // finally block deletes the temporary file and leaves the original unchanged.
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
                bw.close();
                if (copied)
                    f1.renameTo(f);
                else
                    f1.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        notifyShortcutChanged(SHORTCUT_REMOVED, key, value);
    }
    
    public void registerShortcutChangedListener(ShortcutChangedListener listener) {
        mListeners.add(listener);
    }
    
    public void unregisterShortcutChangedListener(ShortcutChangedListener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * Listeners run synchronously on the caller's thread, in set iteration order.
     */
    private void notifyShortcutChanged(int operation, String from, String to) {
    	for (ShortcutChangedListener listener : mListeners) {
    		listener.onShortcutChanged(operation, from, to);
    	}
    }
    
    /**
     * Touches no file; it only tells listeners to reload their shortcut source.
     */
    public void reloadSourceDictionary() {
        for (ShortcutChangedListener listener : mListeners) {
            listener.onShortcutChanged(SHORTCUT_SOURCE_CHANGED, "", "");
        }
    }
}
