/*
 * Turns a JSON array of friends into Friend objects and stores the list on the application object.
 * A subclass can read the same list through getList.
 */
package com.calravel.wakemeup.customResponseHandlers;

import android.content.Context;

import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.structure.Friend;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class PopulateFriendsResponseHandler extends JsonHttpResponseHandler{
    private Context mContext;
    /**
     * Null until the first successful response arrives. It is then replaced by a new list on each
     * success.
     */
    private ArrayList<Friend> mFriendList;
    protected List<Friend> getList(){
        return mFriendList;
    }
    public PopulateFriendsResponseHandler(Context pContext){
        mContext = pContext;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // A fresh list each time, so entries from an earlier response are never mixed in.
        mFriendList = new ArrayList<Friend>();
        Friend mTitle;
        for(int indice = 0; indice <response.length(); indice++ ){
            try {
                // An entry that throws JSONException is skipped without notice, so one bad element
                // does not drop the rest. An empty array stores an empty list.
                mTitle = new Friend(response.getJSONObject(indice));
                mFriendList.add(mTitle);
            } catch (JSONException e) {

            }
        }

        ((CalravelApplication)mContext.getApplicationContext()).setFriendList(mFriendList);

        // The superclass is called only after the list is stored on the application.
        super.onSuccess(statusCode, headers, response);
    }



}
