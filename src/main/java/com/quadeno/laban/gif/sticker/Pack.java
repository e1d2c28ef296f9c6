/*
 * A named, identified list of stickers with its own cover image.
 */
package com.quadeno.laban.gif.sticker;

import java.util.ArrayList;

public class Pack extends ArrayList<Sticker> {
	public String id, name;
	public Image image;
}
