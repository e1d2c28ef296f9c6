/*
 * Reads theme definitions from XML assets of a theme package into ExternalThemeObject lists. Both
 * entry points open an asset, move the pull parser to the root tag and hand it to parseThemeStyle.
 * That method walks theme and pack elements, resolves each parent style id and collects style
 * items through parseItem, while skip consumes any other element by tracking depth. parsePackInfo
 * returns an empty list when its asset is absent; parseMapping lets the open failure propagate.
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import com.quadeno.inputmethod.labankey.themestore.model.ExternalThemeObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemesParser {
    private static final String PACK_INFO = "theme_pack.xml";
    private static final String MAPPING_FILE = "themes_mapping.xml";

    /**
     * A null namespace makes require and getAttributeValue match tags and attributes by name
     * alone, in line with namespace processing being turned off.
     */
    private static final String ns = null;
    private static final String THEMES_TAG = "themes";
    private static final String THEME_TAG = "theme";
    private static final String PACK_TAG = "pack";
    public static final String THEME_NAME_ATTR = "themeName";
    private static final String PARENT_ATTR = "parent";
    private static final String NAME_ATTR = "name";
    private static final String VALUE_ATTR = "value";

    public static List<ExternalThemeObject> parsePackInfo(Resources packageResources, PackageInfo packageInfo) throws XmlPullParserException, IOException {
        List<ExternalThemeObject> rs;
        final AssetManager assets = packageResources.getAssets();
        final String[] assetList = assets.list("");
        // binarySearch gives a reliable answer only on a sorted array; a negative result means the
        // file was not found and yields an empty list.
        int find = Arrays.binarySearch(assetList, PACK_INFO);
        if (find >= 0) {
            InputStream inputStream = packageResources.getAssets().open(PACK_INFO);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inputStream, null);
                // nextTag positions the parser on the root start tag, which parseThemeStyle
                // requires to be themes.
                parser.nextTag();
                rs = parseThemeStyle(parser, packageResources, packageInfo);
            } finally {
                inputStream.close();
            }
        } else {
            rs = new ArrayList<ExternalThemeObject>();
        }

        return rs;
    }

    public static List<ExternalThemeObject> parseMapping(Resources packageResources, PackageInfo packageInfo) throws XmlPullParserException, IOException {
        // A missing mapping asset makes open throw IOException, which reaches the caller.
        InputStream inputStream = packageResources.getAssets().open(MAPPING_FILE);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            parser.nextTag();
            List<ExternalThemeObject> themeList = parseThemeStyle(parser, packageResources, packageInfo);
            return themeList;
        } finally {
            inputStream.close();
        }
    }

    /**
     * The loop stops at the first END_TAG returned by next(); since parseItem or skip fully
     * consumes each child, that is the closing themes tag. Entries with an empty name or no valid
     * items are dropped, and the parent defaults to DEFAULT_STYLE_ID.
     */
    private static List<ExternalThemeObject> parseThemeStyle(XmlPullParser parser, Resources packageResources,
                                                             PackageInfo packageInfo) throws XmlPullParserException, IOException {
        List<ExternalThemeObject> products = new ArrayList<ExternalThemeObject>();
        parser.require(XmlPullParser.START_TAG, ns, THEMES_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();
            if (name.equals(THEME_TAG) || name.equals(PACK_TAG)) {
                String themeName = parser.getAttributeValue(ns, THEME_NAME_ATTR);
                try {
                    String parentName = parser.getAttributeValue(ns, PARENT_ATTR);

                    int parent = KeyboardTheme.DEFAULT_STYLE_ID;
                    if (parentName != null) {
                        parent = KeyboardTheme.getStyleId(parentName);
                    }

                    List<StyleItem> itemList = parseItem(parser);

                    if (!TextUtils.isEmpty(themeName) && itemList.size() > 0) {
                        ExternalThemeObject themeObject;
                        themeObject = new ExternalThemeObject(themeName, parent, itemList,
                                packageResources, packageInfo.packageName, packageInfo.versionCode);
                        products.add(themeObject);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        skip(parser);
                    }
                }
            } else {
                skip(parser);
            }
        }
        return products;
    }

    /**
     * Each child element becomes one item: its tag name is the type, plus name and value
     * attributes. Items must be empty elements, because nextTag followed by require END_TAG throws
     * on nested tags or text. The method returns on reaching the parent's end tag, and items
     * missing any field are left out.
     */
    public static List<StyleItem> parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<StyleItem> items = new ArrayList<StyleItem>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String itemName = parser.getName();
            StyleItem item = new StyleItem();

            parser.require(XmlPullParser.START_TAG, null, itemName);
            item.name = parser.getAttributeValue(null, NAME_ATTR);
            item.value = parser.getAttributeValue(null, VALUE_ATTR);
            item.type = itemName;

            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, ns, itemName);

            if (!item.isEmpty()) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Must start on a start tag; for example, on a containing b: depth 1, b opens to 2, b closes
     * to 1, a closes to 0, leaving the parser on a's end tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Fields default to empty strings; isEmpty is true when any of the three is null or empty.
     */
    public static class StyleItem {
        public String type = "";
        public String name = "";
        public String value = "";

        public StyleItem() {
        }

        public StyleItem(String type, String name, String value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }

        public boolean isEmpty() {
            return TextUtils.isEmpty(type) || TextUtils.isEmpty(name) || TextUtils.isEmpty(value);
        }
    }
}
