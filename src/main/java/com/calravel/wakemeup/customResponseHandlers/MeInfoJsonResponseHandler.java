/*
 * Handles the JSON profile of the current user. It sends the ID, name, email and Facebook ID to
 * Analytics, gives the user an A or B group, and stores that group in the app preferences. It also
 * records the creation date and, when present, the activation date. The three failure overloads
 * only pass to the superclass.
 */
package com.calravel.wakemeup.customResponseHandlers;

import android.content.Context;

import com.calravel.wakemeup.analytics.Analytics;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.json.JSONTools;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.sql.Timestamp;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MeInfoJsonResponseHandler extends JsonHttpResponseHandler {
    Context mContext ;
    public MeInfoJsonResponseHandler(Context pContext){
        mContext  = pContext;
    }
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        // The value is passed to Timestamp unscaled, so it is read as milliseconds. ActivationDate
        // below is multiplied by 1000 instead.
        long creationDate = (long) JSONTools.getDouble(response, "AcquisitionDate");

        Analytics.Identify(mContext, JSONTools.getString(response, "UserID"));
        // The group comes from the parity of UserID. For example, 42 gives "A" and 7 gives "B".
        // The same expression on the next line keeps the Analytics group and the stored preference
        // in agreement.
        Analytics.SetUser(mContext, "AB Testing", JSONTools.getInt(response,"UserID")%2==0?"A":"B");
        CalravelApplication.get(mContext).getPreferences().setABTesting(JSONTools.getInt(response,"UserID")%2==0?"A":"B");
        Analytics.SetUser(mContext, "facebookID", JSONTools.getString(response, "FacebookID"));

        Analytics.SetUser(mContext, "$first_name", JSONTools.getString(response, "UserName"));
        Analytics.SetUser(mContext, "$email", JSONTools.getString(response, "Mail"));
        Timestamp timestamp = new Timestamp(creationDate);
        // Written with SetUserOnce, unlike the other properties, which use SetUser.
        Analytics.SetUserOnce(mContext, "CreationDate", timestamp.toString());
        // Skipped when the key is absent or its value reads back as the text "null", as a JSON
        // null does.
        if(response.has("ActivationDate") && !JSONTools.getString(response,"ActivationDate").equals("null")){
            // ActivationDate is in seconds. For example, 1500 becomes new Timestamp(1500000).
            long activationDate = (long) JSONTools.getDouble(response, "ActivationDate");
            Analytics.SetUser(mContext, "Activation", new Timestamp(activationDate*1000).toString());
        }

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
    }

}
