/*
 * Stand-in for com.facebook.internal.ImageRequest of the Facebook Android SDK, which no registry
 * here serves. Only what the app calls.
 */
package com.facebook.internal;

import android.net.Uri;

/**
 * Addresses of Facebook images.
 */
public class ImageRequest {
    private ImageRequest() {
    }

    /**
     * The Graph API address of the user's profile picture at the given size in pixels.
     */
    public static Uri getProfilePictureUri(String userId, int width, int height) {
        return Uri.parse("https://graph.facebook.com").buildUpon()
                .appendPath(userId)
                .appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }
}
