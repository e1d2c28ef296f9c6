/*
 * Holds static state shared across theme screens: the selected theme info objects and permission
 * request codes. Two string helpers format counts compactly and check whether a query matches the
 * theme id pattern.
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import com.quadeno.inputmethod.labankey.themestore.model.LabanThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.SharedThemeInfo;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class Utils {
    public static LabanThemeInfo labanTheme;
    public static SharedThemeInfo sharedTheme;

    public static final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE_SHARED = 1;
    public static final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE_LABAN = 3;
    public static final int REQUEST_CODE_ASK_PERMISSIONS_GET_CONTACTS_BUYING = 4;
    public static final int REQUEST_CODE_ASK_PERMISSIONS_GET_CONTACTS = 5;
    public static final int REQUEST_CODE_ASK_PERMISSIONS_READ_PHONE_STATE = 6;

    /**
     * Shares the value 1 with REQUEST_CODE_ASK_PERMISSIONS_STORAGE_SHARED, so results for both
     * arrive under the same code.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE = 1;

    /**
     * Scales by thousands using the floor of log10. For example, 1234 gives 3 digits, group 1,
     * 1.234 formats as "1.2" plus "k", giving "1.2k"; 12345 gives "12.3k", which is longer than
     * four characters, so the decimal part is stripped to "12k".
     */
    public static String formatValue(long value) {
        String rs;
        if (value <= 0) {
            rs = "0";
        } else if (value < 1000) {
            rs = String.valueOf(value);
        } else {

            long l = value;
            final String[] units = new String[] { "", "k", "m", "b", "t" };
            int digitGroups = (int) StrictMath.log10(l);
            DecimalFormat mDecimalFormater = new DecimalFormat("#,###.#");
            String val = mDecimalFormater.format(l / Math.pow(10.0d, (digitGroups / 3) * 3)) + units[(digitGroups / 3)];
            if (val.length() > 4) {
                val = val.replaceAll("[.,][0-9]+", "");
            }
            rs = val;
        }
        return rs;
    }


    public static boolean isThemeId(String query){
        // Matches lowercase hex groups of 8-4-4-4-12 over the whole string; the fourth group also
        // accepts the two zero-width characters, and uppercase hex fails.
        String regexThemeId = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f\u200c\u200b]{4}-[0-9a-f]{12}$";
        Pattern pThemeId = Pattern.compile(regexThemeId);
        return pThemeId.matcher(query).matches();
    }
}
