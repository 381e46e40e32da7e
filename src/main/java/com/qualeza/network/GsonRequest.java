/*
 * Volley request that sends an optional JSON body and decodes the response with Gson into the
 * given class. The constructor records the URL without its query for analytics events, sets a long
 * timeout with one retry and turns caching off. getHeaders adds the stored session cookie and app
 * headers to each send. parseNetworkResponse saves a new session cookie from base-URL responses,
 * then decodes the body, and deliverResponse passes non-null results to the listener.
 */
package com.qualeza.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.qualeza.android.client.R;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Convenient class to avoid default Volley response handler and use Gson instead
 * @param <T> model class
 */
public class GsonRequest<T> extends Request<T> {

    private final Gson mGson = new Gson();
    private final Class<T> mClazz;
    private final Response.Listener<T> mListener;
    /**
     * Caller-supplied headers, or a map made on the first getHeaders call; the standard headers
     * are put into this same map, replacing any caller values for those keys.
     */
    private Map<String, String> mCustomHeaders;
    private String mPayload;
    /**
     * Value taken from the last Set-Cookie header that held a session.
     */
    private String mSession;
    private Context mContext;
    private String url, gaSubmissionUrl;

    public GsonRequest(Context context, String url, Class<T> clazz, int method, String payload, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClazz = clazz;
        mPayload = payload;
        mContext = context;
        this.url = url;
        Log.w("URL-> " + url);
        Log.w("Request Method-> " + method);
        // The analytics label drops the query, so "/api/cards?page=2" is logged as "/api/cards".
        if(url.contains("?")) {
            gaSubmissionUrl = url.substring(0, url.indexOf("?"));
        }else {
            gaSubmissionUrl = url;
        }

        // The start event is sent when the request object is built, not when Volley sends it.
        AppUtils.sendEventAnalyticsWithSpecificCategoryAndLabel(mContext, context.getString(R.string.api_call),
                gaSubmissionUrl, context.getString(R.string.api_call_start));

        mCustomHeaders = headers;
        mListener = listener;
        // Timeout of MY_SOCKET_TIMEOUT_MS (360000 ms, six minutes) with one retry; Volley adds
        // timeout × 1.0 before retrying, so the retry waits up to twelve minutes.
        setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1.0f));
        // With caching off, parseNetworkResponse takes the HttpHeaderParser branch.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (null == mCustomHeaders) {
            mCustomHeaders = new HashMap<String, String>();
        }
        String sessionCookie = Preferences.getSession(mContext);
        Log.w("sending session cookie");
        // The cookie is sent only when a non-empty session is stored.
        if (!TextUtils.isEmpty(sessionCookie)) {
            mCustomHeaders.put("Cookie", "session=" + sessionCookie);
        }
        mCustomHeaders.put("Content-Type", "application/json");
        mCustomHeaders.put("Accept", "application/json");
        mCustomHeaders.put("app_version", AppUtils.getAppVersion(mContext));
        mCustomHeaders.put("app_os", Build.VERSION.RELEASE);

        return mCustomHeaders;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        Log.w("body:" + mPayload);
        // Without a payload, the default body from Request is used.
        return (mPayload != null)?mPayload.getBytes(Charset.forName("UTF-8")):super.getBody();
    }

    @Override
    public String getBodyContentType() {
        return (mPayload != null)?"application/json; charset=utf-8":super.getBodyContentType();
    }
    @Override
    protected void deliverResponse(T response) {
        // Null results, for example from Gson on an empty body, reach neither listener.
        if (mListener != null && response != null){
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        AppUtils.sendEventAnalyticsWithSpecificCategoryAndLabel(mContext, mContext.getString(R.string.api_call),
                gaSubmissionUrl, mContext.getString(R.string.api_call_end));

        // A session is saved only from responses whose URL contains the configured base URL, so
        // other hosts cannot replace the stored session.
        if(response.headers.containsKey("Set-Cookie") && url.contains(Preferences.getBaseUrl(mContext))) {
            mSession = response.headers.get("Set-Cookie");
            if(mSession.indexOf("session=") != -1) {
                // 8 is the length of "session=" and all that follows it is kept: "session=abc;
                // Path=/" stores "abc; Path=/".
                mSession = mSession.substring(mSession.indexOf("session=") + 8);
                Log.w("for url :" + url);
                Log.w("received session cookie");
                Preferences.setSession(mContext, mSession);
            }
        }
        try {
            // The charset comes from the Content-Type response header.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.w("JSON -> " + jsonString);
            result = shouldCache() ? Response.success(mGson.fromJson(jsonString, mClazz), parseIgnoreCacheHeaders(response)) :
                    Response.success(mGson.fromJson(jsonString, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failure types become a VolleyError with the status code in its message and the
            // caught exception as its cause.
            result = Response.error(new VolleyError("Status Code:" + response.statusCode, e));
        } catch (JsonSyntaxException e) {
            result = Response.error(new VolleyError("Status Code:" + response.statusCode, e));
        }
        return result;
    }

    /**
     * Public and not final, so a new value applies only to requests built afterwards.
     */
    public static int MY_SOCKET_TIMEOUT_MS = 360000;

    /**
     * Extracts a [@link Cache.Entry] from a [@link NetworkResponse].
     * Cache-control headers are ignored. SoftExpire is set to 5 minutes
     * and TTL to 24 hours. Server date is preserved.

     * @param response The network response to parse headers from
     * @return a cache entry for the given response
     */
    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        // Stays 0 when the response has no Date header.
        long serverDate = 0;
        String serverEtag;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        serverEtag = headers.get("ETag");
        // With now = 1,000,000 ms, softTtl becomes 1,300,000 and ttl 87,400,000; both products fit
        // in an int before being widened to long.
        final long cacheHitButRefreshed = 5 * 60 * 1000; // in 5 minutes cache will be hit, but also refreshed on background
        final long cacheExpired = 24 * 60 * 60 * 1000; // in 24 hours this cache entry expires completely
        final long softExpire = now + cacheHitButRefreshed;
        final long ttl = now + cacheExpired;
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        entry.serverDate = serverDate;
        // The response's own header map is stored, not a copy.
        entry.responseHeaders = headers;

        return entry;
    }
}
