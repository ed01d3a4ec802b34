/*
 * Builds absolute server URLs and sends GET and POST requests through loopj's HTTP clients, adding
 * authentication tokens to every request. Each public get or post goes through a private
 * getCalravel or postCalravel, or for the SyncHttpClient overload straight to the given client.
 * That path joins a base URL from string resources to the relative path and passes the parameters
 * through populateParams. The base URL follows the application's debug mode unless a debugService
 * overload is used, which picks calravel_server_tib. One static AsyncHttpClient is shared by all
 * asynchronous calls.
 */
package com.calravel.wakemeup.restclients;

import android.content.Context;
import android.util.Log;

import com.facebook.Session;
import com.calravel.wakemeup.R;
import com.calravel.wakemeup.application.CalravelApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class CalravelRestClient {
    private static String TAG = CalravelRestClient.class.getSimpleName();
    private static String LOG_NO_FB_TOKEN = "LOG_NO_FB_TOKEN";
    private static final String FACEBOOK_TOKEN_PARAM = "facebookToken";
    private static final String CALRAVEL_TOKEN_PARAM = "calravelToken";

    /**
     * Shared by every asynchronous request in the process; the SyncHttpClient overload of post
     * uses its own argument instead.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Adds the Facebook and Calravel tokens, creating a new RequestParams when params is null; a
     * non-null argument is changed in place and returned.
     */
    private static RequestParams populateParams(RequestParams params, Context context){
        RequestParams returnValue = params;
        if(returnValue == null){
            returnValue = new RequestParams();
        }
        // With no active Facebook session getActiveSession yields null and the chained call throws
        // NullPointerException; it is caught and logged, so the request still goes out with only
        // the Calravel token.
        try {
            String tokenFb = Session.getActiveSession().getAccessToken();
            returnValue.add(FACEBOOK_TOKEN_PARAM, tokenFb);
        } catch (NullPointerException nex) {
            Log.v(TAG, LOG_NO_FB_TOKEN);
        }
        // The context's application must be a CalravelApplication, or this cast throws.
        String tokenCalravel = ((CalravelApplication)context.getApplicationContext()).getCalravelToken();
        returnValue.add(CALRAVEL_TOKEN_PARAM, tokenCalravel);
        return returnValue;
    }

    /**
     * Chooses calravel_server normally and calravel_server_tib when the application reports debug
     * mode.
     */
    private static String getBaseURL(Context context) {
        String returnValue = context.getString(R.string.calravel_server);
        if(CalravelApplication.get(context).isDebugMode()){
            returnValue = context.getString(R.string.calravel_server_tib);
        }
        return returnValue;
    }

    /**
     * Resolves to calravel_server_tib whatever the flag holds, so the debugService overloads
     * bypass the debug-mode check.
     */
    private static String getBaseURL(Context context, Boolean debugService) {
        return context.getString(R.string.calravel_server_tib);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context) {
        getCalravel(url, params, responseHandler, context);
    }

    /**
     * The relative path is given as a string resource id and resolved before it is joined to the
     * base URL.
     */
    public static void get(int resId, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context) {
        getCalravel(context.getString(resId), params, responseHandler, context);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context, Boolean debugService) {
        getCalravel(url, params, responseHandler, context, debugService);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context){
        postCalravel(url, params, responseHandler, context);
    }


    /**
     * Plain concatenation, so relativeUrl must supply any separator the base URL lacks.
     */
    private static String getAbsoluteUrl(String relativeUrl, Context context) {
        return getBaseURL(context) + relativeUrl;
    }

    private static String getAbsoluteUrl(String relativeUrl, Context context, Boolean debugService) {
        return getBaseURL(context, debugService) + relativeUrl;
    }

    private static void getCalravel(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context) {
        client.get(getAbsoluteUrl(url,context), populateParams(params, context), responseHandler);
    }

    private static void getCalravel(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context, Boolean debugService) {
        client.get(getAbsoluteUrl(url,context, debugService), populateParams(params, context), responseHandler);
    }

    private static void postCalravel(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context) {
        client.post(getAbsoluteUrl(url,context), populateParams(params, context), responseHandler);
    }

    /**
     * Sends through the supplied SyncHttpClient rather than the shared asynchronous one, so the
     * call blocks the calling thread until the response handler has run.
     */
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context, SyncHttpClient client){
        client.post(getAbsoluteUrl(url,context), populateParams(params, context), responseHandler);
    }

}
