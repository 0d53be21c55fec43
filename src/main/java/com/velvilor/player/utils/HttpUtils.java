/*
 * Builds request addresses and sends every call through one shared async client. API calls append
 * a relative path after the API query prefix, getFromRoot appends it to the site root, and the
 * ByUrl methods use the address as given. The client gets a fixed User-Agent header once, in the
 * static block, so every request sent through these methods carries it.
 */
package com.velvilor.player.utils;

import android.content.res.Resources;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.velvilor.player.PlayerApp;
import com.velvilor.player.R;

public class HttpUtils {

    public static boolean XDEBUG = false;
    public static final String ROOT_URL = "https://www.media-portal.example/";
    public static final String API_URL = "https://www.media-portal.example/php/api.php?";

    /**
     * XDEBUG is false when this constant is computed, so the prefix is empty. Changing XDEBUG
     * later has no effect, because the value is fixed at class load.
     */
    public static final String XDEBUG_SESSION_START = XDEBUG ? "XDEBUG_SESSION_START=11631&" : "";
    /**
     * Relative paths are appended as-is after path=. For app/dup, the request goes to the API
     * address with path=app/dup as its last parameter.
     */
    private static final String BASE_URL = API_URL + XDEBUG_SESSION_START + "path=";
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        client.addHeader("User-Agent", getAgent());
    }

    /**
     * Combines app resource strings, the device name and the SDK level. It needs PlayerApp's
     * context to be available.
     */
    public static final String getProperAgent() {
        Resources r = PlayerApp.getContext().getResources();
        return "velvilor-" + r.getString(R.string.appVersionInfoObjectName) +
                ": v" + r.getString(R.string.version) + "@[" + VelviLorUtils.getDeviceName() + "]api[" + Build.VERSION.SDK_INT + "]";
    }

    public static final String getAgent() {
        return "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36";
    }

    private static SyncHttpClient getClient() {
        SyncHttpClient ret = new SyncHttpClient();
        ret.addHeader("User-Agent", getAgent());
        return ret;
    }

    /**
     * Picks the site root or the API base; both public get variants go through here with the
     * shared client.
     */
    private static void get(AsyncHttpClient client, String url, RequestParams params, AsyncHttpResponseHandler responseHandler, boolean fromRoot) {
        client.get(fromRoot ? getRootUrl(url) : getAPIUrl(url), params, responseHandler);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        get(client, url, params, responseHandler, false);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAPIUrl(url), params, responseHandler);
    }

    public static void getByUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    public static void postByUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(url, params, responseHandler);
    }

    private static String getAPIUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    private static String getRootUrl(String relativeUrl) {
        return ROOT_URL + relativeUrl;
    }

    public static void getFromRoot(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        get(client, url, params, handler, true);
    }
}
