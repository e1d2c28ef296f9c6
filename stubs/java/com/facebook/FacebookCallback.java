/*
 * Stand-in for com.facebook.FacebookCallback of the Facebook Android SDK, which no registry here
 * serves. Only what the app calls.
 */
package com.facebook;

/**
 * The outcome of a Facebook operation such as a login: exactly one method is called.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
