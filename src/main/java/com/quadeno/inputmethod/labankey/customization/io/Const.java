/*
 * Zip entry names and a buffer size shared by implementing classes.
 */
package com.quadeno.inputmethod.labankey.customization.io;

interface Const {
    String sInfoEntryName = "info";
    String sKeyboardBgEntryName = "background";
    String sSnapShotEntryName = "snapshot";
    int BUFFER = 2048;
}
