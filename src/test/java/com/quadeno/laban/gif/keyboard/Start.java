package com.quadeno.laban.gif.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.quadeno.laban.gif.MainActivity;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): the local server, then the app as Android runs it: its launcher screen, and
 * its keyboard bound to an editor, typing -Dkeys by touching the keys. Prints the editor's text and
 * the suggestions shown; saves target/start-launcher.png and target/start-keyboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        KeyboardByTouch.connectWifi();
        final LocalServer server = LocalServer.start();
        try {
            final Activity launcher = launch(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
            KeyboardByTouch.settle();
            KeyboardByTouch.save(launcher.getWindow().getDecorView(), new File("target/start-launcher.png"));

            final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
            final File dict = KeyboardByTouch.downloadDictionary();
            keyboard.type(System.getProperty("keys", "xin chaof"));
            KeyboardByTouch.save(keyboard.window(), new File("target/start-keyboard.png"));
            System.out.println("== Start: main dictionary " + (dict.isFile() ? "downloaded" : "missing")
                    + "\n== Text: " + keyboard.text() + "\n== Suggestions: " + keyboard.suggestions()
                    + "\n== Screenshots: target/start-launcher.png, target/start-keyboard.png");
        } finally {
            server.stop();
        }
    }

    /** Starts an activity as Android does: one that finishes in onCreate hands over to the one it started. */
    @SuppressWarnings("unchecked")
    private static Activity launch(final Intent intent) throws ClassNotFoundException {
        final ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).create();
        if (controller.get().isFinishing()) {
            return launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        return controller.start().postCreate(null).resume().visible().get();
    }
}
