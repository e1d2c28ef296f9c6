/*
 * Formats an amount with comma grouping, at most one decimal digit and English symbols, then
 * appends " đ"; for example, 25000.0 gives "25,000 đ".
 */
package com.quadeno.labankey.billing;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BillingUtils {

    public static String formatPrice(Double price) {
        DecimalFormat df = new DecimalFormat("###,###.#");
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        df.setDecimalFormatSymbols(decimalFormatSymbols);
        return df.format(price) + " đ";
    }
}
