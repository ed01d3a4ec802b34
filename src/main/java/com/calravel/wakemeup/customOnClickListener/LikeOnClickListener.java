/*
 * Click handler that posts a like for a song's message ID to the service. It then hides the like
 * button and shows the unlike button among the clicked view's siblings. When built from a Message,
 * it also marks that message as liked locally.
 */
package com.calravel.wakemeup.customOnClickListener;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Message;
import com.calravel.wakemeup.structure.Song;
import com.loopj.android.http.JsonHttpResponseHandler;

public class LikeOnClickListener implements View.OnClickListener{
    private Context mContext;
    private Song mSong;

    public LikeOnClickListener(Context pContext, Song pSong){
        mContext = pContext;
        mSong = pSong;
    }
    private Message mMessage;
    public LikeOnClickListener(Context pContext, Message pMessage){
        mContext = pContext;
        mMessage = pMessage;
        // The song is taken from the message, so the message must be non-null and must carry a
        // song before onClick runs.
        mSong=mMessage.getSong();
    }
    @Override
    public void onClick(View view) {

        // The string resource is used as a format pattern, and the message ID fills its
        // placeholder.
        final String url = String.format(mContext.getString(R.string.calravel_service_like), mSong.getMessageID());

        // A plain JsonHttpResponseHandler does nothing with the reply. The local state and the
        // buttons change at once, without waiting for the server.
        CalravelRestClient.post(url, null, new JsonHttpResponseHandler(), mContext);
        if(mMessage!=null){
            mMessage.setLike(true);
        }
        // The clicked button's parent must be a ViewGroup that holds both the like and the unlike
        // button.
        displayUnLikeButton((ViewGroup) view.getParent());
    }
    /**
     * Static, so other code can show the liked state for a row without a click.
     */
    public static void displayUnLikeButton(View pView){
        pView.findViewById(R.id.floatingActionButton_unlike).setVisibility(View.VISIBLE);
        pView.findViewById(R.id.floatingActionButton_like).setVisibility(View.GONE);
    }
}
