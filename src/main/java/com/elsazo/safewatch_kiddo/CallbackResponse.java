/*
 * Callback interface that delivers one untyped result object to the caller.
 */
package com.elsazo.safewatch_kiddo;

public interface CallbackResponse {
    public void onResponse(Object obj);
}
