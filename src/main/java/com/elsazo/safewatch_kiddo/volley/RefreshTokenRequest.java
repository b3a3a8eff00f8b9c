/*
 * Sends the token-refresh call through the shared CustomRequest setup but, when authorisation is
 * on, swaps its headers for a single Bearer header built from the stored refresh token. On failure
 * it passes the error to the normal error listener first and then tells MyVolley that the refresh
 * has ended.
 */
package com.elsazo.safewatch_kiddo.volley;

import android.content.Context;

import com.elsazo.safewatch_kiddo.Utils;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks token/refresh for new tokens. The refresh token travels as the Bearer Authorization header.
 */
public class RefreshTokenRequest extends CustomRequest {

    private boolean authorisation;

    RefreshTokenRequest(Context context, int method, String url, Map<String, String> params,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean authorisation) {
        super(context, method, url, params, listener, errorListener, authorisation);
        this.authorisation = authorisation;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (authorisation) {
            // A new map holds only this header, so any header the parent would add is left out of
            // this call.
            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Authorization", "Bearer " + Utils.getRefreshToken());
            return headerMap;
        }
        return super.getHeaders();
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        // Runs after the listener has the error, so the error is delivered before the refresh
        // state ends.
        MyVolley.endTokenRefresh();
    }
}
