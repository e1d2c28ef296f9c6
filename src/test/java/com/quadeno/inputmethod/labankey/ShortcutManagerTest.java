/*
 * Adds two shortcuts through the ShortcutManager singleton, reads the list back sorted by
 * shortcut, then deletes one and checks the list again. The list is fetched anew after each change
 * instead of reusing the earlier result.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShortcutManagerTest {
    @Test
    public void addListsSortedAndDeleteRemovesFromTheFile() {
        Context context = RuntimeEnvironment.getApplication();
        ShortcutManager manager = ShortcutManager.getInstance();
        manager.add(context, "vn", "Việt Nam");
        manager.add(context, "hn", "Hà Nội");

        ArrayList<ShortcutDefinition> list = manager.getShortcutList(context);
        assertEquals(2, list.size());
        // hn sorts before vn even though it was added second.
        assertEquals("hn", list.get(0).mShortcut);
        assertEquals("Việt Nam", list.get(1).mTarget);

        manager.delete(context, "hn", "Hà Nội");
        list = manager.getShortcutList(context);
        assertEquals(1, list.size());
        // Delete takes both the shortcut and its target, and only the matching pair is removed.
        assertEquals("vn", list.get(0).mShortcut);
    }
}
