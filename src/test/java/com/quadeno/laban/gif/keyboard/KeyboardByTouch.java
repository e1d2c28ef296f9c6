package com.quadeno.laban.gif.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.android.inputmethod.keyboard.PointerTracker;
import com.quadeno.inputmethod.labankey.DictionaryDownloadManager;
import com.quadeno.inputmethod.labankey.DictionaryFactory;
import com.quadeno.inputmethod.labankey.LocaleUtils;
import com.quadeno.inputmethod.labankey.SubtypeManager;
import com.quadeno.inputmethod.labankey.VibratorUtils;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.laban.gif.StickerTestUtils;
import com.quadeno.labankey.KeyPressSoundPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's keyboard as the system runs it: StickerLatinIME bound to an editor of an activity,
 * shown in its own window, and used by touches handed to that window.
 */
final class KeyboardByTouch {
    final EditText mEditor;
    final StickerLatinIME mIme;
    private long mDownTime;

    /** @param contentTypes the rich content (sticker images) the editor takes, if any */
    KeyboardByTouch(final int inputType, final String... contentTypes) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mEditor = new EditText(activity);
        mEditor.setInputType(inputType);
        if (contentTypes.length > 0) {
            mEditor.setOnReceiveContentListener(contentTypes, (view, content) -> null);
        }
        activity.setContentView(mEditor);
        mEditor.requestFocus();
        final EditorInfo info = new EditorInfo();
        // As in a new process: nothing kept in statics from an earlier test's app (its theme
        // context, languages, sound pool, vibrator, pointer trackers).
        ReflectionHelpers.setField(KeyboardSwitcher.getInstance(), "mThemeContext", null);
        ReflectionHelpers.setStaticField(SubtypeManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(KeyPressSoundPlayer.class, "sInstance", null);
        ReflectionHelpers.setField(VibratorUtils.getInstance(activity), "mVibrator", null);
        PointerTracker.clearTrackers();
        mIme = Robolectric.buildService(StickerLatinIME.class).create().get();
        // The system gives the service's window a token (Robolectric has no window manager service
        // to do it through attachToken), then binds the editor.
        ReflectionHelpers.callInstanceMethod(mIme.getWindow(), "setToken",
                ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
        final InputMethod ime = (InputMethod) mIme.onCreateInputMethodInterface();
        ime.startInput(new InputConnectionWrapper(mEditor.onCreateInputConnection(info), true) {
            @Override
            public boolean sendKeyEvent(final KeyEvent event) {
                // The system hands the input method's key events to the focused view, on its
                // thread.
                return mEditor.post(() -> mEditor.dispatchKeyEvent(event));
            }
        }, info);
        mIme.showWindow(true);
        settle();
    }

    /** Runs what the system would start: the services the app asked for. */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // another app's service (the Play Store's billing)
            }
            @SuppressWarnings("unchecked")
            final Class<? extends Service> service = (Class<? extends Service>)
                    Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    View window() {
        return mIme.getWindow().getWindow().getDecorView();
    }

    MainKeyboardView keyboardView() {
        return (MainKeyboardView) window().findViewById(R.id.keyboard_view);
    }

    Keyboard keyboard() {
        return keyboardView().getKeyboard();
    }

    /** Runs the main looper and lets the keyboard's worker thread answer: 120 ms of both. */
    static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    void touch(final int action, final int x, final int y) {
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        final MotionEvent event = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
        window().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A key's centre in the window. */
    int[] centre(final Key key) {
        final MainKeyboardView view = keyboardView();
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getPaddingLeft() + key.mX + key.mWidth / 2,
                at[1] + view.getPaddingTop() + key.mY + key.mHeight / 2};
    }

    int[] centre(final View view) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    void tap(final int[] point) {
        touch(MotionEvent.ACTION_DOWN, point[0], point[1]);
        touch(MotionEvent.ACTION_UP, point[0], point[1]);
        settle();
    }

    void tapKey(final int code) {
        final Key key = keyboard().getKey(code);
        if (key == null) {
            throw new AssertionError("No key " + code + " on " + keyboard().mId);
        }
        tap(centre(key));
    }

    /** Types each character on its key, through shift or the symbols keyboard where it is. */
    void type(final String text) {
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            final int c = text.codePointAt(i);
            if (keyboard().getKey(c) == null && Character.isUpperCase(c)) {
                tapKey(Keyboard.CODE_SHIFT);
            } else if (keyboard().getKey(c) == null) {
                tapKey(Keyboard.CODE_SWITCH_ALPHA_SYMBOL);
            }
            tapKey(keyboard().getKey(c) != null ? c : Character.toLowerCase(c));
        }
    }

    String text() {
        return mEditor.getText().toString();
    }

    /** The words the suggestion strip shows, left to right (the slots draw their own text). */
    List<String> suggestions() {
        final List<String> words = new ArrayList<>();
        final ViewGroup strip = (ViewGroup) window().findViewById(R.id.suggestions_strip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            final CharSequence word = ReflectionHelpers.getField(strip.getChildAt(i), "mText");
            if (word != null && word.length() > 0) {
                words.add(word.toString());
            }
        }
        return words;
    }

    /** Taps the strip's slot that shows the word. */
    void tapSuggestion(final String word) {
        final ViewGroup strip = (ViewGroup) window().findViewById(R.id.suggestions_strip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            final CharSequence shown = ReflectionHelpers.getField(strip.getChildAt(i), "mText");
            if (shown != null && word.equals(shown.toString())) {
                tap(centre(strip.getChildAt(i)));
                return;
            }
        }
        throw new AssertionError(word + " not in " + suggestions());
    }

    /** A Wi-Fi connection and room on the disk, as a phone has. */
    static void connectWifi() {
        StickerTestUtils.wifi(RuntimeEnvironment.getApplication());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /**
     * Runs the download the keyboard started until the main dictionary is in place and the
     * keyboard has heard so: the download moves the file in first and broadcasts after, and the
     * keyboard loads the file on the broadcast.
     */
    static File downloadDictionary() throws ClassNotFoundException {
        final File dict = DictionaryFactory.getMainDictionaryFile(
                RuntimeEnvironment.getApplication(), LocaleUtils.VN);
        final boolean[] heard = new boolean[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = true;
            }
        }, new IntentFilter(DictionaryDownloadManager.DictionaryDownloadCompletedReceiver.TYPE_DICTIONARY));
        for (int i = 0; i < 100 && !heard[0]; i++) {
            runStartedServices();
            settle();
        }
        return dict;
    }

    static Bitmap draw(final View view) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
                Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void save(final View view, final File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
