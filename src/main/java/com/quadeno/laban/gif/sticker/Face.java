/*
 * Plain data holder pairing an id string with a URL-backed image.
 */
package com.quadeno.laban.gif.sticker;

public class Face {
	public String id;
	public Image.UrlImage image;
}
