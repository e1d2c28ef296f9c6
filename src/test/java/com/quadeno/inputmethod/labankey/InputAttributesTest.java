/*
 * Builds InputAttributes from an EditorInfo that carries one input type at a time, and checks
 * which features each kind of field gets: suggestion strip, auto-correction, automatic spaces,
 * composing and multi-line. A null editor and the parsing of privateImeOptions are covered too.
 * The helper passes false as the second constructor argument in every case, so only the input type
 * varies between tests.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputAttributesTest {
    private static InputAttributes attributesFor(final int inputType) {
        final EditorInfo editorInfo = new EditorInfo();
        editorInfo.inputType = inputType;
        return new InputAttributes(editorInfo, false);
    }

    @Test
    public void plainMultiLineTextTakesSuggestionsCorrectionAndAutoSpaces() {
        // Multi-line text is the permissive case, and every feature is on.
        final InputAttributes attributes = attributesFor(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertTrue(attributes.mIsSettingsSuggestionStripOn);
        assertFalse(attributes.mInputTypeNoAutoCorrect);
        assertTrue(attributes.mShouldInsertSpacesAutomatically);
        assertTrue(attributes.mComposingEnabled);
        assertTrue(attributes.mSupportMultiLine);
        assertFalse(attributes.isPasswordInput());
    }

    @Test
    public void passwordFieldHasNoStripNoComposingAndNoAutoSpaces() {
        // The password variation turns off the strip, composing and automatic spaces all at once.
        final InputAttributes attributes = attributesFor(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertTrue(attributes.isPasswordInput());
        assertFalse(attributes.mIsSettingsSuggestionStripOn);
        assertFalse(attributes.mComposingEnabled);
        assertFalse(attributes.mShouldInsertSpacesAutomatically);
    }

    @Test
    public void uriFieldHasNoStripAndNoAutoSpaces() {
        // The URI variation keeps the strip hidden and adds no spaces after words.
        final InputAttributes attributes = attributesFor(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        assertTrue(attributes.isURI());
        assertFalse(attributes.mIsSettingsSuggestionStripOn);
        assertFalse(attributes.mShouldInsertSpacesAutomatically);
    }

    @Test
    public void noSuggestionSingleLineFieldIsNotCorrected() {
        // NO_SUGGESTIONS hides the strip and disables correction; without the MULTI_LINE flag the
        // field is single-line.
        final InputAttributes attributes = attributesFor(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        assertFalse(attributes.mIsSettingsSuggestionStripOn);
        assertTrue(attributes.mInputTypeNoAutoCorrect);
        assertFalse(attributes.mSupportMultiLine);
    }

    @Test
    public void missingEditorIsTypeNullWithEverythingOff() {
        // A missing editor is treated as a field of no type, with the strip and composing both
        // off.
        final InputAttributes attributes = new InputAttributes(null, false);
        assertTrue(attributes.isTypeNull());
        assertFalse(attributes.mIsSettingsSuggestionStripOn);
        assertFalse(attributes.mComposingEnabled);
    }

    @Test
    public void privateImeOptionsMatchWholePackagedKeys() {
        final EditorInfo editorInfo = new EditorInfo();
        // Options are comma-separated. A key given with a package must match the whole packaged
        // entry, so forceAscii on its own is not found while com.example.app plus forceAscii is.
        editorInfo.privateImeOptions = "nm,com.example.app.forceAscii";
        assertTrue(InputAttributes.inPrivateImeOptions(null, "nm", editorInfo));
        assertTrue(InputAttributes.inPrivateImeOptions("com.example.app", "forceAscii", editorInfo));
        assertFalse(InputAttributes.inPrivateImeOptions(null, "forceAscii", editorInfo));
    }
}
