package com.quadeno.inputmethod.labankeycloud;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Vietnamese text rules and the Drive date format the backup relies on. */
@RunWith(RobolectricTestRunner.class)
public class LabanKeyUtilsTest {
    @Test
    public void vietnameseMarksAreRemovedAndForeignLettersDropped() {
        assertEquals("Tieng Viet duong Duc", LabanKeyUtils.removeVietnamesePunctuation("Tiếng Việt đường Đức"));
        // f, j, w and z are not Vietnamese letters; digits and punctuation go too.
        assertEquals("Tiếng Việt ", LabanKeyUtils.removeNotVietnameseAlphabetCharacter("Tiếng Việt 2fjwz!"));
        assertEquals(2, LabanKeyUtils.countWord("  xin   chào "));
    }

    @Test
    public void rfc3339DatesWithZoneOrZAreTheSameInstant() throws Exception {
        assertEquals(LabanKeyUtils.parseRFC3339Date("2016-05-20T09:15:30.000Z"),
                LabanKeyUtils.parseRFC3339Date("2016-05-20T16:15:30+07:00"));
    }
}
