/*
 * Volley request that sends the given params, optionally adds an Authorization header, and parses
 * each reply body into a JSON object for the success listener. getHeaders picks a Bearer token
 * when an access token is stored, and otherwise Basic credentials built from the stored user name
 * and password. On error, a body containing JWT_INVALID logs the user out through the context,
 * which must then be an Activity. Any other error goes to the error listener, or to Volley's
 * default handling when there is none.
 */
package com.elsazo.safewatch_kiddo.volley;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.elsazo.safewatch_kiddo.Utils;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> listener;
    private Response.ErrorListener errorListener;
    private Map<String, String> params;
    private boolean authorisation;
    private Context mContext;
    private String url;

    /**
     * Package-private. The error listener goes to Volley and is also kept, so deliverError can
     * call it directly.
     */
    CustomRequest(Context context, int method, String url, Map<String, String> params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean authorisation) {
        super(method, url, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        this.params = params;
        this.authorisation = authorisation;
        this.mContext = context;
        this.url = url;
    }

    /**
     * Volley encodes this map as the body only for POST and PUT, so it is ignored for GET.
     */
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (authorisation) {
            Map<String, String> headerMap = new HashMap<String, String>();
            String token = "";
            // An empty stored access token falls back to Basic auth.
            if (Utils.getAccessToken().length() > 0) {
                token = "Bearer " + Utils.getAccessToken();
            } else {
                Utils.logData("NO ACCESS TOKEN SET");
                String credentials = Utils.getUserName() + ":" + Utils.getUserPassword();
                // For credentials "u:p" the header becomes "Basic dTpw". NO_WRAP stops a trailing
                // newline from entering the header.
                token = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            }
            headerMap.put("Authorization", token);
            return headerMap;
        } else {
            // Without authorisation, Volley's default, empty headers are sent.
            return super.getHeaders();
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and Volley falls back to ISO-8859-1
            // when none is given.
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
            // A body that is not a JSON object, such as a top-level array, throws JSONException
            // and ends up in deliverError.
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        try {
            // errors such as timeouts carry no network response
            String errorResponse = "";
            // The body is decoded as UTF-8 whatever charset the response declares.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                errorResponse = new String(error.networkResponse.data, "utf-8");
            }
            Utils.logData("CustomRequest::deliverError( " + errorResponse + " );");
            // Any occurrence of the marker in the body triggers logout, and the error listener is
            // then not called.
            if (errorResponse.contains("JWT_INVALID")) {
                Utils.logOut((Activity) mContext);
            } else {
                if (this.errorListener != null) {
                    errorListener.onErrorResponse(error);
                } else {
                    super.deliverError(error);
                }
            }
        } catch (Exception e) {
        }
    }
}
