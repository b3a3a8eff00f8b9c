/*
 * Callback pair that hands a request's reply or error over as text.
 */
package com.elsazo.safewatch_kiddo.nettwork;

public abstract class ResponseListener {

    public abstract void onResponse(String response);

    public abstract void onErrorResponse(String error);
}
