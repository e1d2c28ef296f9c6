/*
 * Stand-in for com.facebook.FacebookException of the Facebook Android SDK, which no registry here
 * serves. Only what the app calls.
 */
package com.facebook;

/**
 * A Facebook call failed.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
