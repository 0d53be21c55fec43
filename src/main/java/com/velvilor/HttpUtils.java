/*
 * Builds server URLs and sends asynchronous requests through one shared client whose cookies, and
 * so the PHP session, persist across calls. API calls go to the api script with the path as a
 * query value, root calls go straight under the site root, and the ByUrl calls take a full
 * address. getSid reads the session id back from the same cookie store.
 */
package com.velvilor;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

public class HttpUtils {

	/**
	 * Read only once, when the class loads, to build XDEBUG_SESSION_START; setting it later does
	 * not change BASE_URL.
	 */
	public static boolean XDEBUG = false;

	/**
	 * The system property velvilor.root points the app at another server (a stand-in on this
	 * machine); the site's URL is the default.
	 */
	public static final String ROOT_URL = System.getProperty("velvilor.root", "https://www.streamsite.example/");
	public static final String API_URL = ROOT_URL + "php/api.php?";
    public static final String XDEBUG_SESSION_START = (XDEBUG) ? "XDEBUG_SESSION_START=19335&" : "";
    /**
     * With XDEBUG off, the path channels gives ROOT_URL followed by php/api.php?path=channels; the
     * caller's path is appended as given, without encoding.
     */
    private static final String BASE_URL = API_URL + XDEBUG_SESSION_START + "path=";
    
    private static AsyncHttpClient _client;
    
    /**
     * Shared by the cached async client and every sync client, so a session cookie set by one
     * request is sent by all later ones.
     */
    private static CookieStore _cookies = new BasicCookieStore();

    private static String getAgent(final AppDelegate delegate) {
        StringBuilder builder = new StringBuilder();
        builder.append("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko, ");
        builder.append(delegate.getAgent());
        builder.append(") Chrome/61.0.3163.100 Safari/537.36");
        return builder.toString();
    }
    
    private static String getAPIUrl(String path) {
    	return BASE_URL + path;
    }

    private static String getRootUrl(String path) {
        return ROOT_URL + path;
    }
    
    private static AsyncHttpClient getAsyncClient(final AppDelegate delegate) {
    	// The client is built on first use and then reused; its User-Agent comes from the delegate
    	// passed on that first call, and delegates passed later are ignored.
    	if (_client == null) {
    		_client = new AsyncHttpClient();
    	    _client.setCookieStore(_cookies);
            // Callers read a 302 answer themselves (login's Location carries "uid email").
            _client.setEnableRedirects(false);
            _client.addHeader("User-Agent", getAgent(delegate));
    	}
    	return _client;
    }
    
    @SuppressWarnings("unused")
    private static SyncHttpClient getClient(final AppDelegate delegate) {
    	// Unlike the async client, a fresh sync client is made on each call, but it shares the
    	// same cookie store.
    	SyncHttpClient client = new SyncHttpClient();
    	client.setCookieStore(_cookies);
        client.addHeader("User-Agent", getAgent(delegate));
    	
    	return client;
    }

    private static void get(AsyncHttpClient client, String path, RequestParams params, AsyncHttpResponseHandler responseHandler, boolean isRoot){
    	client.get((isRoot)?getRootUrl(path):getAPIUrl(path), params, responseHandler);
    }
    
    public static void get(String path, RequestParams params, AsyncHttpResponseHandler responseHandler, final AppDelegate delegate){
    	get(getAsyncClient(delegate), path, params, responseHandler, false);
    }

    public static void post(String path, RequestParams params, AsyncHttpResponseHandler responseHandler, final AppDelegate delegate){
    	getAsyncClient(delegate).post(getAPIUrl(path), params, responseHandler);
    }

    public static void getByUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, final AppDelegate delegate){
    	getAsyncClient(delegate).get(url, params, responseHandler);
    }

    public static void postByUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, final AppDelegate delegate){
    	getAsyncClient(delegate).post(url, params, responseHandler);
    }

    public static void getFromRoot(String path, RequestParams params, AsyncHttpResponseHandler responseHandler, final AppDelegate delegate){
    	get(getAsyncClient(delegate), path, params, responseHandler, true);
    }

    /**
     * Returns null until some response has set a PHPSESSID cookie.
     */
    public static String getSid() {
    	for (Cookie cookie:_cookies.getCookies()) {
    		if ("PHPSESSID".equals(cookie.getName())) {
    			return cookie.getValue();
    		}
    	}
    	return null;
    }

}
