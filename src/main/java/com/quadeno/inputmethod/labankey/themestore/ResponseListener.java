/*
 * Callback pair: onResponsed receives a result of type T, and onFailed receives the exception.
 */
package com.quadeno.inputmethod.labankey.themestore;

public interface ResponseListener<T> {

    void onResponsed(T response);

    void onFailed(Exception e);
}
