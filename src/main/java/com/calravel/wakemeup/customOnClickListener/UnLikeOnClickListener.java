/*
 * Click handler that posts a dislike for a song's message ID to the service. It then shows the
 * like button again and hides the unlike button within the clicked view's parent. When built from
 * a Message, it also clears that message's like flag.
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

public class UnLikeOnClickListener implements View.OnClickListener {
    private Context mContext;
    private Song mSong;
    public UnLikeOnClickListener(Context pContext, Song pSong){
        mContext = pContext;
        mSong = pSong;
    }
    private Message mMessage;
    public UnLikeOnClickListener(Context pContext, Message pMessage){
        mContext = pContext;
        mMessage = pMessage;
        // The song comes from the message, so a null message, or one without a song, fails here or
        // in onClick.
        mSong=mMessage.getSong();
    }
    @Override
    public void onClick(View view) {
        // The dislike resource is a format pattern whose placeholder receives the message ID.
        final String url = String.format(mContext.getString(R.string.calravel_service_dislike), mSong.getMessageID());

        // The reply is ignored. The buttons and the flag below change right away, whatever the
        // server answers.
        CalravelRestClient.post(url, null, new JsonHttpResponseHandler(), mContext);
        // The parent view must contain both floating action buttons.
        displayLikeButton((ViewGroup) view.getParent());
        if(mMessage!=null){
            mMessage.setLike(false);
        }
    }
    /**
     * The mirror of LikeOnClickListener.displayUnLikeButton.
     */
    public static void displayLikeButton(View pView){
        pView.findViewById(R.id.floatingActionButton_unlike).setVisibility(View.GONE);
        pView.findViewById(R.id.floatingActionButton_like).setVisibility(View.VISIBLE);
    }
}
