/*
 * Rewrites text by replacing letter clusters with entries from a fixed table, scanning left to
 * right. At each position the longest match of up to three characters wins. Lookup is
 * case-sensitive, so every mixed-case spelling is its own key. Characters that match nothing are
 * copied unchanged.
 */
package com.quadeno.laban.gif.keyboard.addon.transformer;

import java.util.HashMap;

public class TieqVietTransformer implements ITextTransformer {
    /**
     * Keys are one to three characters long, the same limit transform searches up to.
     */
    HashMap<String, String> map = new HashMap<>();

    public TieqVietTransformer() {
        map.put("kh", "x");
        map.put("c", "k");
        map.put("q", "k");
        map.put("tr", "c");
        map.put("ch", "c");
        map.put("d", "z");
        map.put("gi", "z");
        map.put("r", "z");
        map.put("đ", "d");
        map.put("ph", "f");
        map.put("ng", "q");
        // Because longer keys are tried first, "nghe" becomes "q"+"e" = "qe". With only "ng" it
        // would give "qhe".
        map.put("ngh", "q");
        map.put("gh", "g");
        map.put("th", "w");
        map.put("nh", "n'");
        map.put("kH", "x");
        map.put("tR", "c");
        map.put("cH", "c");
        map.put("gI", "z");
        map.put("pH", "f");
        map.put("nG", "q");
        map.put("nGH", "q");
        map.put("gH", "g");
        map.put("tH", "w");
        map.put("nH", "n'");
        map.put("nGh", "q");
        map.put("ngH", "q");
        map.put("Kh", "X");
        map.put("C", "K");
        map.put("Q", "K");
        map.put("Tr", "C");
        map.put("Ch", "C");
        map.put("D", "Z");
        map.put("Gi", "Z");
        map.put("R", "Z");
        map.put("Đ", "D");
        map.put("Ph", "F");
        map.put("Ng", "Q");
        map.put("Ngh", "Q");
        map.put("Gh", "G");
        map.put("Th", "W");
        map.put("Nh", "N'");
        map.put("KH", "X");
        map.put("TR", "C");
        map.put("CH", "C");
        map.put("GI", "Z");
        map.put("PH", "F");
        map.put("NG", "Q");
        map.put("NGH", "Q");
        map.put("GH", "G");
        map.put("TH", "W");
        map.put("NH", "N'");
        map.put("NGh", "Q");
        map.put("NgH", "Q");
    }

    @Override
    public String transform(String src) {
        String res = "";
        for (int i = 0; i < src.length(); ) {
            int remain = src.length() - i;
            int len = 0;
            // The longest candidate is tried first. For "nghi": l=3 finds "ngh" and appends "q",
            // so i moves to 3; then "i" has no key and is copied, giving "qi".
            for (int l = Math.min(remain, 3); l >= 1; --l) {
                String tmp = src.substring(i, i + l);
                String found = map.get(tmp);
                if (found != null) {
                    res += found;
                    len = l;
                    break;
                }
            }
            // When no length matches, one character is copied and the scan moves by one. An empty
            // src returns "".
            if (len == 0) {
                res += src.substring(i, i + 1);
                ++i;
            } else
                i += len;
        }

        return res;
    }
}
