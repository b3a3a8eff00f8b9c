package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnSuccessListener, which the stand-in Task calls.
 */
public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
