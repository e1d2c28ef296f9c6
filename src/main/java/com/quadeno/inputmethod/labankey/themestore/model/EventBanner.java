/*
 * A banner event that adds nothing to EventBase; the store's banner list uses it as its element
 * type.
 */
package com.quadeno.inputmethod.labankey.themestore.model;

import android.os.Parcelable;

public class EventBanner extends EventBase implements Parcelable {

}
