package com.elsazo.safewatch_kiddo.volley;

import android.content.Context;

import com.elsazo.safewatch_kiddo.Utils;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks token/refresh for new tokens. The refresh token travels both as the Bearer Authorization
 * header and as the form parameter "refreshToken".
 */
public class RefreshTokenRequest extends CustomRequest {

    private Map<String, String> params;
    private boolean authorisation;

    RefreshTokenRequest(Context context, int method, String url, Map<String, String> params,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean authorisation) {
        super(context, method, url, params, listener, errorListener, authorisation);
        this.params = params;
        this.authorisation = authorisation;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> body = new HashMap<String, String>();
        if (params != null) {
            body.putAll(params);
        }
        body.put("refreshToken", Utils.getRefreshToken());
        return body;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (authorisation) {
            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Authorization", "Bearer " + Utils.getRefreshToken());
            return headerMap;
        }
        return super.getHeaders();
    }
}
