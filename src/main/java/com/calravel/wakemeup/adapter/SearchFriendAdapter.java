package com.calravel.wakemeup.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.DefaultCalravelFragmentActivity;
import com.calravel.wakemeup.activities.EditorActivity;
import com.calravel.wakemeup.application.Equation;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.bitmapmanage.URIBitmapWorkerTask;
import com.calravel.wakemeup.fonts.Fonts;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Friend;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFriendAdapter extends ArrayAdapter<Friend> {

    private LayoutInflater _inflater;

    public SearchFriendAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        _inflater = LayoutInflater.from(context);
    }

    /**
     * convertView is reused here, so every visible attribute must be set in both states. A
     * recycled row would otherwise keep the previous friend's values.
     */
    @Override
    public View getView(final int pPosition, View pConvertView, ViewGroup pParent) {

        final Friend item = getItem(pPosition);
        View returnedView;

        if (pConvertView == null) {
            returnedView = _inflater.inflate(R.layout.item_search_friend, null);
        } else {
            returnedView = pConvertView;
        }

        setViewBackground(returnedView, pPosition);
        //Set fonts
        Fonts.set("fonts/Aleo-Light.otf", getContext(), returnedView);
        Fonts.set("fonts/Aleo-Bold.otf", getContext(), (TextView) returnedView.findViewById(R.id.textView_friend_name));

        // Set buttons
        configureButtonsFollow(pPosition, returnedView);

        //Set texts
        ((TextView) returnedView.findViewById(R.id.textView_friend_name)).setText(item.getUserName());
        ((TextView) returnedView.findViewById(R.id.textView_friend_description)).setText(item.getDescription());

        //Set image
        ((ImageView) returnedView.findViewById(R.id.imageView_friend)).setImageResource(R.drawable.icon_calravel_200_200_without_margin);
        URIBitmapWorkerTask.loadBitmap(getContext(), item.getPicture(),
                (ImageView) returnedView.findViewById(R.id.imageView_friend), true);

        returnedView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View pView) {

                // Tapping a row makes this friend the equation's friend and deselects everything
                // else before opening the editor.
                Equation myEquation = ((CalravelApplication) getContext().getApplicationContext()).getEquation();
                myEquation.setFriend(item);
                myEquation.selectAll(false);
                EditorActivity.start(getContext());
            }
        });
        return returnedView;
    }

    protected void setViewBackground(View pView, int pPosition) {

        // Opposite parity to the history list: odd positions are light, even positions dark.
        if (pPosition % 2 == 1) {
            pView.setBackgroundResource(R.color.calravel_blue_light);
        } else {
            pView.setBackgroundResource(R.color.calravel_blue_dark);
        }
    }

    private void configureButtonsFollow(int pPosition, View pView) {

        if (getItem(pPosition).getIsFollowingUser()) {
            pView.findViewById(R.id.textView_isFollowing).setVisibility(View.VISIBLE);
        } else {
            pView.findViewById(R.id.textView_isFollowing).setVisibility(View.GONE);
        }

        if (!getItem(pPosition).getIsSubscribe()) {
            pView.findViewById(R.id.button_subscribe).setVisibility(View.VISIBLE);
            pView.findViewById(R.id.button_unsubscribe).setVisibility(View.GONE);
        } else {
            pView.findViewById(R.id.button_subscribe).setVisibility(View.GONE);
            pView.findViewById(R.id.button_unsubscribe).setVisibility(View.VISIBLE);
        }

        // Listeners are recreated on every call, so in a recycled row they act on the friend
        // currently shown.
        pView.findViewById(R.id.button_subscribe).setOnClickListener(new SubscribeOnClickListener(getItem(pPosition)));
        pView.findViewById(R.id.button_unsubscribe).setOnClickListener(new UnSubscribeOnClickListener(getItem(pPosition)));

    }

    /**
     * Updates the flag and swaps the buttons at once, before the server answers. A failed request
     * shows a toast but leaves the flag and buttons as set.
     */
    class SubscribeOnClickListener implements View.OnClickListener {

        private Friend mItem;

        public SubscribeOnClickListener(Friend pItem) {
            mItem = pItem;
        }

        @Override
        public void onClick(View pView) {
            mItem.setIsSubscribe(true);
            ((CalravelApplication) getContext().getApplicationContext()).getPreferences().isSubcribing();
            // The service string is a format with one argument, filled with the friend's user id.
            String url = String.format(getContext().getString(R.string.calravel_service_subscriptions_add), mItem.getUserID());
            CalravelRestClient.post(url, null, new SubscribeJsonHttpResponseHandler(), getContext());
            pView.setVisibility(View.GONE);
            ((ViewGroup) pView.getParent()).findViewById(R.id.button_unsubscribe).setVisibility(View.VISIBLE);
            //Show pop up
            if (SearchFriendAdapter.this !=  null && SearchFriendAdapter.this.getContext() != null) {
                ((DefaultCalravelFragmentActivity) SearchFriendAdapter.this.getContext()).showPopUp(R.string.textView_popup_title_subscribe, R.string.textView_popup_text_subscribe);
            }
        }
    }

    /**
     * Unsubscribing asks for confirmation first. The dialog shows the name as currently displayed
     * in the row.
     */
    class UnSubscribeOnClickListener implements View.OnClickListener {

        private Friend mItem;

        public UnSubscribeOnClickListener(Friend pItem) {
            mItem = pItem;
        }

        @Override
        public void onClick(final View pView) {
            final ViewGroup parent = (ViewGroup) pView.getParent();
            String name = (String) ((TextView) parent.findViewById(R.id.textView_friend_name)).getText();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.dialog_title_unsubscribe);
            builder.setMessage(String.format(getContext().getString(R.string.dialog_message_unsubscribe), name))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The flag, the request and the button swap happen only on the
                            // positive answer. The negative button leaves everything unchanged.
                            mItem.setIsSubscribe(false);
                            String mUrl = String.format(getContext().getString(R.string.calravel_service_subscriptions_remove), mItem.getUserID());
                            CalravelRestClient.post(mUrl, null, new UnSubscribeJsonHttpResponseHandler(), getContext());
                            pView.setVisibility(View.GONE);
                            parent.findViewById(R.id.button_subscribe).setVisibility(View.VISIBLE);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            /*Nothing happen!*/
                        }
                    });

            // Create the AlertDialog object and show it
            builder.create().show();
        }
    }

    /**
     * Only failures are handled; successful responses get the library's default handling. A
     * failure parsed as a JSON array shows no toast.
     */
    class SubscribeJsonHttpResponseHandler extends JsonHttpResponseHandler {

        /**
         * Called when request fails
         *
         * @param statusCode    the status code of the response
         * @param headers       the headers of the HTTP response
         * @param throwable     the underlying cause of the failure
         * @param errorResponse the parsed json object found in the server response (if any)
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            int errorMessageId = R.string.textView_error_unknow;
            Toast.makeText(getContext(), getContext().getString(errorMessageId), Toast.LENGTH_SHORT).show();
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        /**
         * Called when request fails
         *
         * @param statusCode  http response status line
         * @param headers     response headers if any
         * @param throwable   the underlying cause of the failure
         * @param errorResponse parsed response if any
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        /**
         * Returns when request failed
         *
         * @param statusCode    http response status line
         * @param headers       response headers if any
         * @param responseString the response string retrieved from the server
         * @param throwable     the underlying cause of the failure
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            int errorMessageId = R.string.textView_error_unknow;
            Toast.makeText(getContext(), getContext().getString(errorMessageId), Toast.LENGTH_SHORT).show();
            super.onFailure(statusCode, headers, responseString, throwable);
        }
    }

    /**
     * No JSON array override here, so that failure case keeps the library's default behavior and
     * shows no toast.
     */
    class UnSubscribeJsonHttpResponseHandler extends JsonHttpResponseHandler {
        /**
         * Called when request fails
         *
         * @param statusCode    the status code of the response
         * @param headers       the headers of the HTTP response
         * @param throwable     the underlying cause of the failure
         * @param errorResponse the parsed json object found in the server response (if any)
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            int errorMessageId = R.string.textView_error_unknow;
            Toast.makeText(getContext(), getContext().getString(errorMessageId), Toast.LENGTH_SHORT).show();
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        /**
         * Returns when request failed
         *
         * @param statusCode     http response status line
         * @param headers        response headers if any
         * @param responseString the response string retrieved from the server
         * @param throwable      the underlying cause of the failure
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            int errorMessageId = R.string.textView_error_unknow;
            Toast.makeText(getContext(), getContext().getString(errorMessageId), Toast.LENGTH_SHORT).show();
            super.onFailure(statusCode, headers, responseString, throwable);
        }
    }
}
