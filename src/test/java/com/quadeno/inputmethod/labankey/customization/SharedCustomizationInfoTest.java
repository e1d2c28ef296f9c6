/*
 * Checks that a shared theme's sharing fields survive a JSON round trip and the copy constructor.
 * The theme fields remain comparable through the base class's equals.
 */
package com.quadeno.inputmethod.labankey.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedCustomizationInfoTest {
    /**
     * A theme with every sharing field set and a sharing version of 3, which differs from the JSON
     * format version checked below.
     */
    private static SharedCustomizationInfo sharedTheme() {
        SharedCustomizationInfo info = new SharedCustomizationInfo();
        info.keyboardBgColor = 0xFF2196F3;
        info.keyBgColor = 0x32FFFFFF;
        info.keyTxtColor = 0xFFFFFFFF;
        info.keyRadius = 4;
        info.keySize = 10;
        info.sharedId = "t-42";
        info.sharedName = "Blue";
        info.sharingUserName = "someone@example.com";
        info.socialSharedLink = "https://app.example/t-42";
        info.version = 3;
        return info;
    }

    @Test
    public void sharingFieldsRoundTripThroughTheInfoJsonBesideTheTheme() throws Exception {
        JSONObject json = sharedTheme().toJson();
        // The key that marks a shared theme on import; the format version keeps its own key.
        assertTrue(json.has("sharedId"));
        // The JSON "version" holds the format version, 1, not the theme's version of 3, which is
        // read back through another key.
        assertEquals(1, json.getInt("version"));

        SharedCustomizationInfo parsed = new SharedCustomizationInfo();
        parsed.parse(new JSONObject(json.toString()));
        assertEquals("t-42", parsed.sharedId);
        assertEquals("Blue", parsed.sharedName);
        assertEquals("someone@example.com", parsed.sharingUserName);
        assertEquals("https://app.example/t-42", parsed.socialSharedLink);
        assertEquals(3, parsed.version);
        // Cast to the base type so the equality checked is the one over theme fields.
        assertTrue(parsed.equals((CustomizationInfo) sharedTheme()));
    }

    @Test
    public void copyKeepsSharingFieldsOnlyFromASharedTheme() {
        // Copying from a shared theme keeps its sharing fields.
        SharedCustomizationInfo fromShared = new SharedCustomizationInfo(sharedTheme());
        assertEquals("t-42", fromShared.sharedId);
        assertEquals(3, fromShared.version);

        CustomizationInfo plain = new CustomizationInfo();
        plain.keyBgColor = 0x32FFFFFF;
        // Copying from a plain theme copies its theme fields and leaves every sharing field unset.
        SharedCustomizationInfo fromPlain = new SharedCustomizationInfo(plain);
        assertEquals(0x32FFFFFF, fromPlain.keyBgColor);
        assertNull(fromPlain.sharedId);
    }
}
