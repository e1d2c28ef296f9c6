package com.android.inputmethod.keyboard.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodesArrayParserTest {
    @Test
    public void aSingleCodePointIsTheKeysCodeAndLabel() {
        assertEquals(0x1F600, CodesArrayParser.parseCode("1F600"));
        assertEquals("\uD83D\uDE00", CodesArrayParser.parseLabel("1F600"));
        assertEquals(0, CodesArrayParser.getMinSupportSdkVersion("1F600"));
    }

    @Test
    public void severalCodePointsAreSentAsTextAndTheLastFieldIsTheLowestSdk() {
        assertEquals(-3, CodesArrayParser.parseCode("2764,FE0F"));
        assertEquals("\u2764\uFE0F", CodesArrayParser.parseLabel("2764,FE0F"));
        // An empty output falls back to the label; the third field is the SDK version.
        assertEquals(0x1F929, CodesArrayParser.parseCode("1F929||26"));
        assertEquals("\uD83E\uDD29", CodesArrayParser.parseLabel("1F929||26"));
        assertEquals(26, CodesArrayParser.getMinSupportSdkVersion("1F929||26"));
        // An output of its own is the key's code.
        assertEquals(0x41, CodesArrayParser.parseCode("1F600|41"));
    }
}
