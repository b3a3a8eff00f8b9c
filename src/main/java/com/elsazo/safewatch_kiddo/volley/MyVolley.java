package com.elsazo.safewatch_kiddo.volley;

import android.content.Context;
import android.content.Intent;

import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.items.CHandler;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.auth0.android.jwt.JWT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static holder of one shared request queue. Before an authorised request is sent, it checks and
 * refreshes the tokens.
 */
public class MyVolley {
    private static Context mContext;
    private static RequestQueue mRequestQueue;
    /**
     * Only one refresh may be in flight. It is set just before the refresh is queued and cleared
     * in both refresh callbacks, or in endTokenRefresh when neither runs. The callbacks of the
     * caller that started it, and of every caller that hits an expired token meanwhile, wait in
     * waitingForRefresh and are run with its answer.
     */
    private static boolean isTokenRefreshing = false;
    private static final List<Runnable[]> waitingForRefresh = new ArrayList<>();

    private MyVolley() {

    }

    public static void setVolleyContext(Context context) {
        mContext = context;
    }

    /**
     * True only for a parseable JWT that expires more than 10 s from now, so a token expiring in 9
     * s counts as expired. A token without an expiry falls through, logs and returns false.
     */
    public static boolean checkAccessToken() {
        boolean isValid = false;
        if (Utils.getAccessToken().length() > 0) {
            try {
                JWT token = new JWT(Utils.getAccessToken());
                if (token.getExpiresAt() != null) {
                    long timeLeft = token.getExpiresAt().getTime() - System.currentTimeMillis();
                    // valid only if it expires more than 10 seconds from now
                    if (timeLeft > 10000) {
                        isValid = true;
                    }
                    return isValid;
                }
            } catch (Exception e) {
                return isValid;
            }
        }
        Utils.logData(" EMPTY TOKEN!!!!!!!!!");
        return isValid;
    }

    /**
     * Same 10 s margin as the access token check, without logging.
     */
    private static boolean checkRefreshToken() {
        boolean isValid = false;
        if (Utils.getRefreshToken().length() > 0) {
            try {
                JWT token = new JWT(Utils.getRefreshToken());
                if (token.getExpiresAt() != null) {
                    long timeLeft = token.getExpiresAt().getTime() - System.currentTimeMillis();
                    // valid only if it expires more than 10 seconds from now
                    if (timeLeft > 10000) {
                        isValid = true;
                    }
                }
            } catch (Exception e) {
                // do nothing here
            }
        }
        return isValid;
    }

    public static void init(Context context) {
        mContext = context;
        mRequestQueue =  Volley.newRequestQueue(context);
    }

    /**
     * Every later call clears the response cache. If init was never called, the queue is created
     * from mContext's application context, so a context must be set first.
     */
    private static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            mRequestQueue.getCache().clear();
        } else {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    public static void requestJSONObject(final String url, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener, final Map<String, String> params, final boolean isGet, final boolean authorisation) {
        // Check auth tokens if required
        if (authorisation && !url.endsWith("user/login") && !checkAccessToken()) {
            Utils.logData("ACCESS TOKEN HAS EXPIRED!!!");
            if (checkRefreshToken()) {
                Runnable onSuccess = () -> {
                    Utils.logData("Re-running request to " + url);
                    requestJSONObject(url, listener, errorListener, params, isGet, authorisation);
                };
                // The original request is re-issued only from the refresh success callback; a
                // failed refresh hands its error listener an error.
                requestTokenRefresh(onSuccess, () -> errorListener.onErrorResponse(new VolleyError("token refresh failed")));
            }
            else {  // REFRESH TOKEN HAS EXPIRED
                Utils.logData("REFRESH TOKEN HAS EXPIRED AS WELL!!!");

                // broadcast logout
                mContext.sendBroadcast(new Intent("logged_out"));
            }
            return;
        }
        final Runnable runnableRequestJSON = () -> {
            CustomRequest jsonObjectRequest;
            final RequestQueue requestQueue = MyVolley.getRequestQueue();
            if (isGet) {
                jsonObjectRequest = new CustomRequest(mContext, Request.Method.GET, url, params, listener, errorListener, authorisation);
            } else {
                jsonObjectRequest = new CustomRequest(mContext, Request.Method.POST, url, params, listener, errorListener, authorisation);
            }
            int socketTimeout = 10000;
            // Timeout doubles on each retry with multiplier 1: 10 s, then 20, 40, 80, 160 and 320
            // s, six attempts in all.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 5, 1f);
            jsonObjectRequest.setRetryPolicy(policy);
            jsonObjectRequest.setShouldCache(false);
            requestQueue.add(jsonObjectRequest);
        };

        // Check network connection first
        if (mContext != null) {
            if (!Utils.isNetworkAvailable(mContext)) {
                Utils.showNoNetworkDialog(mContext, runnableRequestJSON);
            } else {
                runnableRequestJSON.run();
            }
        }
    }

    public static void requestTokenRefresh(final Runnable onSuccess, final Runnable onError) {
        waitingForRefresh.add(new Runnable[]{onSuccess, onError});
        if (isTokenRefreshing) {
            Utils.logData("Already requesting a token refresh.");
            return;
        }

        RefreshTokenRequest tokenRequest = new RefreshTokenRequest(mContext, Request.Method.POST, Utils.baseUrl + "token/refresh", null,
                (final JSONObject response) -> {
                    // Cleared before onSuccess, so the re-run request can start another refresh if
                    // needed.
                    isTokenRefreshing = false;
                    JSONObject data = response.optJSONObject("data");
                    // New tokens are kept in memory and persisted to Preferences. A reply without
                    // an access token counts as a failed refresh.
                    if (data != null && data.has("accessToken")) {
                        Utils.setAccessToken(data.optString("accessToken"));
                        Utils.setRefreshToken(data.optString("refreshToken"));
                        Preferences.putString(mContext, "accessToken", CHandler.getInstance().encrypt(Utils.getAccessToken()));
                        Preferences.putString(mContext, "refreshToken", CHandler.getInstance().encrypt(Utils.getRefreshToken()));
                        final JWT accessToken = new JWT(Utils.getAccessToken());
                        Utils.logData("New accessToken expires at " + accessToken.getExpiresAt());

                        final JWT refreshToken = new JWT(Utils.getRefreshToken());
                        Utils.logData("New refreshToken expires at " + refreshToken.getExpiresAt());
                        runWaiting(0);
                    } else {
                        runWaiting(1);
                    }
                },
                (final VolleyError error) -> {
                    isTokenRefreshing = false;
                    runWaiting(1);
                },
                true);

        int socketTimeout = 10000;
        // One retry only: 10 s, then 20 s.
        final RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        tokenRequest.setRetryPolicy(policy);
        tokenRequest.setShouldCache(false);

        isTokenRefreshing = true;
        final RequestQueue requestQueue = MyVolley.getRequestQueue();

        requestQueue.add(tokenRequest);
    }

    /**
     * Runs callback 0 (success) or 1 (error) of each caller that waited for the refresh just
     * answered, the one that started it first. The list is emptied first, so a re-run request that needs a refresh waits anew.
     */
    private static void runWaiting(int callback) {
        final List<Runnable[]> waiting = new ArrayList<>(waitingForRefresh);
        waitingForRefresh.clear();
        for (Runnable[] callbacks : waiting) {
            if (callbacks[callback] != null) {
                callbacks[callback].run();
            }
        }
    }

    /**
     * Ends the refresh whose error reached no callback: CustomRequest logs out on a rejected
     * refresh token without calling one. The requests that waited for it end with the session.
     */
    static void endTokenRefresh() {
        isTokenRefreshing = false;
        waitingForRefresh.clear();
    }
}
