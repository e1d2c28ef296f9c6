/*
 * Tests the emoji and sticker panel of StickerLatinIME through two harnesses. KeyboardByTouch
 * sends real touches to the emoji palette's tabs and delete key, and StickerKeyboard, whose editor
 * records committed rich content, drives the provider pager. The sticker provider is bound before
 * each keyboard is built. LocalServer runs only in the test that uploads a face and stores packs,
 * and it is stopped in finally.
 */
package com.quadeno.laban.gif.keyboard;

import static com.quadeno.laban.gif.StickerTestUtils.bindStickerProvider;
import static com.quadeno.laban.gif.StickerTestUtils.counted;
import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.storePacks;
import static com.quadeno.laban.gif.StickerTestUtils.uploadFace;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.TabHost;

import com.android.inputmethod.keyboard.Keyboard;
import com.quadeno.laban.gif.R;
import com.quadeno.laban.sticker.provider.StickerProviderService;
import com.quadeno.labankey.emoji.ui.EmojiPalettesView;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The emoji key of the sticker keyboard opens the emoji palette followed by a page for each
 * installed sticker provider (this app's): its packs come over the provider's binder, and a
 * sticker tapped there goes to the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MultiProviderStickerViewTest.AndroidTabHost.class, MultiProviderStickerViewTest.AndroidTabSpec.class})
public class MultiProviderStickerViewTest {
    /**
     * Android's own TabHost and tabs: Robolectric's finds its tab widget only in an activity (the
     * emoji palette's is in the input method's window) and puts no tabs in it.
     */
    @Implements(TabHost.class)
    public static class AndroidTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class AndroidTabSpec {
    }

    /** The grid of the page on screen of a pager, once it is laid out. */
    private static RecyclerView current(ViewPager pager) {
        // The page on screen is the laid-out RecyclerView whose left edge equals the pager's
        // scroll offset; with pages 360 px wide, scrollX 360 picks the page at left 360, and pages
        // of width 0 are not yet laid out.
        for (int i = 0; i < pager.getChildCount(); i++) {
            final View page = pager.getChildAt(i);
            if (page instanceof RecyclerView && page.getWidth() > 0 && page.getLeft() == pager.getScrollX()) {
                return (RecyclerView) page;
            }
        }
        // Null until some page qualifies, which is why callers poll through waitFor.
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theEmojiPagesCategoryTabAndDeleteAct() {
        final Application app = RuntimeEnvironment.getApplication();
        bindStickerProvider(app);
        // Two letters are typed first so the delete key has something to remove: one tap leaves
        // "a".
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        keyboard.type("ab");
        keyboard.tapKey(Keyboard.CODE_EMOJI);
        final TabHost categories = keyboard.window().findViewById(R.id.emoji_category_tabhost);
        // Taps the fourth tab, index 3; the tab host's current tab must then follow, which relies
        // on the real TabHost code the shadows let run.
        keyboard.tap(keyboard.centre(categories.getTabWidget().getChildTabViewAt(3)));
        assertEquals(3, categories.getCurrentTab());

        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.emoji_keyboard_delete)));
        assertEquals("a", keyboard.text());
    }

    @Test
    public void theProviderPageSendsAStickerToTheEditor() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        bindStickerProvider(app);
        final LocalServer server = LocalServer.start();
        try {
            // A red face is uploaded and packs are stored before the keyboard is built, so the
            // provider page has packs to list.
            uploadFace(app, Color.RED, null);
            storePacks(app);
            final StickerKeyboard keyboard = new StickerKeyboard();
            // After code -18 is sent, the pager with id pager_sticker_pack appears only later,
            // hence the wait before it is read.
            keyboard.ime.onCodeInput(-18, -1, -1);
            waitFor(() -> keyboard.view(R.id.pager_sticker_pack) != null);
            final ViewPager providers = (ViewPager) keyboard.view(R.id.pager_sticker_pack);
            // The pager's parent must be MultiProviderStickerView itself.
            assertEquals(MultiProviderStickerView.class, providers.getParent().getClass());
            // The emoji palette, then this app's stickers.
            assertEquals(2, providers.getAdapter().getCount());
            // The adapter count is known at once, but the pager's children exist only after
            // layout, so the test waits for both pages.
            waitFor(() -> providers.getChildCount() == 2);
            assertEquals(EmojiPalettesView.class, providers.getChildAt(0).getClass());

            // Moves to the provider page without animation so it is current before its views are
            // read.
            providers.setCurrentItem(1, false);
            final StickerPaletteView palette = (StickerPaletteView) providers.getChildAt(1);
            final ViewPager packs = palette.findViewById(R.id.pager);
            // Polls until the packs pager has an adapter, a laid-out page on screen and a bound
            // first cell, because clicking needs that cell's view holder.
            waitFor(() -> packs.getAdapter() != null && current(packs) != null
                    && current(packs).findViewHolderForAdapterPosition(0) != null);
            assertEquals(3, packs.getAdapter().getCount());
            current(packs).findViewHolderForAdapterPosition(0).itemView.performClick();

            // The commit arrives through StickerKeyboard's content wrapper, which records the URI
            // and MIME type; the URI must use the app's file provider authority, and counted must
            // report kb_stc_101.
            waitFor(() -> !keyboard.committed.isEmpty());
            assertEquals("image/png", keyboard.committedTypes.get(0));
            assertEquals("com.quadeno.laban.gif.fileprovider", keyboard.committed.get(0).getAuthority());
            assertTrue(counted(app, "kb_stc_101"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void stickersOpenedAgainAfterTheProviderWentShowTheEmojiPageOnly() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        bindStickerProvider(app);
        final StickerKeyboard keyboard = new StickerKeyboard();
        keyboard.ime.onCodeInput(-18, -1, -1);
        waitFor(() -> keyboard.view(R.id.pager_sticker_pack) != null);
        final ViewPager providers = (ViewPager) keyboard.view(R.id.pager_sticker_pack);
        // Both pages must exist first, proving the provider was shown before it goes away.
        waitFor(() -> providers.getChildCount() == 2);

        // Back to the letters; the provider goes away before the stickers are opened again.
        keyboard.ime.onCodeInput(-2, -1, -1);
        // Removing the service from the package manager shadow makes the provider vanish; the
        // captured pager is the one checked afterwards, so its children must shrink to the emoji
        // page alone.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, StickerProviderService.class));
        keyboard.ime.onCodeInput(-18, -1, -1);
        waitFor(() -> providers.getChildCount() == 1);
        // The adapter agrees with the children: one page.
        assertEquals(1, providers.getAdapter().getCount());
    }
}
