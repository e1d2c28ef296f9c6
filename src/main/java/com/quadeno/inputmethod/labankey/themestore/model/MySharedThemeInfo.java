/*
 * A shared theme that also carries an integer status value.
 */
package com.quadeno.inputmethod.labankey.themestore.model;

public class MySharedThemeInfo extends SharedThemeInfo {
    public int status;
}
