/*
 * Sign-in screen that offers Facebook sign-up, log-in and account creation. The log-in link lists
 * the device's account names that look like e-mail addresses, then "other account" and "create
 * account" entries; the choice opens a LogInDialog or CreateAccountDialog, each given a response
 * handler defined here. The handlers pass the server's JSON to analyzeConnectionResponse, which
 * stores the user and alarm IDs on the application and triggers the activity's connection step.
 * After a rejected answer or a failure they reopen the same dialog, with an error code when one is
 * known. mFirstMail and charSequenceItems are filled by the list listener and read by the dialog
 * callbacks.
 */
package com.calravel.wakemeup.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.DefaultCalravelFragmentActivity;
import com.calravel.wakemeup.activities.LogUserActivity;
import com.calravel.wakemeup.activities.MainFragmentActivity;
import com.calravel.wakemeup.analytics.Analytics;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.dialog.CreateAccountDialog;
import com.calravel.wakemeup.dialog.LogInDialog;
import com.calravel.wakemeup.fonts.Fonts;
import com.calravel.wakemeup.json.JSONTools;
import com.facebook.Session;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionFragment extends Fragment {

    /**
     * Name of the first device account, even if it failed the e-mail check, or null when the
     * device has no accounts; used to pre-fill the create-account dialog.
     */
    private String mFirstMail;
    /**
     * Items of the most recently shown choice list; LogInAsOnClickListener indexes into it, so it
     * is only valid after LogInOnClickListener has built the list.
     */
    private CharSequence[] charSequenceItems;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.layout_fragment_connexion, container, false);

        // The host activity must be a DefaultCalravelFragmentActivity for this cast to work.
        view.findViewById(R.id.buttonView_facebookLogin).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((DefaultCalravelFragmentActivity)getActivity()).facebookSignUp();
                    }
                }
        );
        view.findViewById(R.id.textView_connection).setOnClickListener(new LogInOnClickListener());

        view.findViewById(R.id.buttonView_LogIn).setOnClickListener(new CreateOnClickListener());

        Fonts.set(Fonts.ALEO_LIGHT, getActivity(), (TextView)view.findViewById(R.id.textView_loginfacebook));
        Fonts.set(Fonts.ALEO_LIGHT, getActivity(), (TextView) view.findViewById(R.id.textView_alreadyaccount));
        Fonts.set(Fonts.ALEO_BOLD, getActivity(), (TextView) view.findViewById(R.id.textView_connection));
        Picasso.with(getActivity().getApplicationContext()).load(R.drawable.logo_120).into((ImageView) view.findViewById(R.id.ImageView_presentation));

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("coucou", "connection onActivityResult");
        // The sign-in activity launched from this screen is Facebook's: its result goes to the
        // session, as in Presentation1Fragment.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when errCode is 0 and both UID and AlarmID are present. For example,
     * {"errCode":0,"UID":12,"AlarmID":3} stores 12 and 3 on the application and calls
     * performConnection, while {"errCode":0,"UID":12} changes nothing and returns false. The host
     * must be a LogUserActivity.
     */
    private Boolean analyzeConnectionResponse(JSONObject json) {
        Boolean responseCorrect = false;
        if (JSONTools.getInt(json, "errCode") == 0 && json.has("UID") && json.has("AlarmID")) {
            int userID = JSONTools.getInt(json, "UID");
            int alarmID = JSONTools.getInt(json, "AlarmID");
            ((CalravelApplication)getActivity().getApplicationContext()).setUserID(userID);
            ((CalravelApplication)getActivity().getApplicationContext()).setAlarmID(alarmID);

            ((LogUserActivity)getActivity()).performConnection();

            responseCorrect = true;
        }
        return responseCorrect;
    }

    class LogInOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            List<String> listItems = new ArrayList<String>();

            Analytics.Track(getActivity(), "Click Calravel connect", null);
            Analytics.Track(getActivity(), "Click connect", null);

            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            // Keeps only account names matching the e-mail pattern, in device order, and drops
            // duplicates, since one address can back several accounts.
            Account[] accounts = AccountManager.get(getActivity()).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    if (!listItems.contains(possibleEmail))
                        listItems.add(possibleEmail);
                }
            }
            mFirstMail = accounts.length > 0 ? accounts[0].name : null;
            // The two fixed entries always come last, after any account addresses.
            listItems.add(getResources().getString(R.string.dialog_login_item_other_account));
            listItems.add(getResources().getString(R.string.dialog_login_item_create_account));
            charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);
            builder.setTitle(getResources().getString(R.string.dialog_login_title_as));
            builder.setItems(charSequenceItems, new LogInAsOnClickListener());
            builder.setCancelable(true);
            builder.show();

        }
    }

    class LogInAsOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Choices are identified by comparing the item text with the two fixed labels; any
            // other item is taken to be an account address.
            if (charSequenceItems[i].equals(getResources().getString(R.string.dialog_login_item_create_account))) {
                CreateAccountDialog newFragment = new CreateAccountDialog();
                newFragment.setEmailSelected(mFirstMail);
                newFragment.setResponseHandler(new CreateAccountJsonHttpResponseHandler());
                // Ties the dialog to this fragment so it can report back to it.
                newFragment.setTargetFragment(ConnectionFragment.this, 0);
                newFragment.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
            } else if (charSequenceItems[i].equals(getResources().getString(R.string.dialog_login_item_other_account))) {
                LogInDialog login = new LogInDialog();
                login.setmResponseHandler(new LogUserJsonHttpResponseHandler());
                login.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
            } else {
                // Items come from List<String>, so this cast back to String holds.
                String mailSelected = (String)charSequenceItems[i];
                LogInDialog login = new LogInDialog();
                login.setmResponseHandler(new LogUserJsonHttpResponseHandler());
                login.setSelectedEmail(mailSelected);
                login.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
            }
        }
    }

    class CreateOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Same dialog as the "create account" list entry, opened directly from the button.
            CreateAccountDialog newFragment = new CreateAccountDialog();
            newFragment.setEmailSelected(mFirstMail);
            newFragment.setResponseHandler(new CreateAccountJsonHttpResponseHandler());
            newFragment.setTargetFragment(ConnectionFragment.this, 0);
            newFragment.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
        }
    }

    /**
     * Handles the create-account request. The values set through setParameters are kept, so a
     * reopened dialog shows what the user had already typed.
     */
    public class CreateAccountJsonHttpResponseHandler extends JsonHttpResponseHandler {

        private String mMail = null;
        private String mUsername = null;
        private String mPassword = null;

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // A 2xx reply that analyzeConnectionResponse rejects reopens the form with no error
            // code.
            if(!analyzeConnectionResponse(response)) {
                CreateAccountDialog();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // A failure with a plain-text body gets only the library's default handling; no dialog
            // is reopened.
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // The server's errCode is passed on; if it is 0, the reopened form shows no error.
            int errorCode = JSONTools.getInt(errorResponse, "errCode");
            CreateAccountDialog(errorCode, null);
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        private void CreateAccountDialog(int error, String errorMessage) {
            CreateAccountDialog newFragment = new CreateAccountDialog();
            newFragment.setEmailSelected(mMail);
            newFragment.setUsernameSelected(mUsername);
            newFragment.setPasswordSelected(mPassword);
            newFragment.setResponseHandler(new CreateAccountJsonHttpResponseHandler());
            newFragment.setTargetFragment(ConnectionFragment.this, 0);
            // An error of 0 means "no error", so setError is called only for non-zero codes.
            if(error != 0)
                newFragment.setError(error, errorMessage);
            // A detached fragment has no activity, so no dialog is shown.
            if (getActivity() != null)
                newFragment.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
        }

        private void CreateAccountDialog() {
            CreateAccountDialog(0, null);
        }

        public void setParameters(String pMail, String pUsername, String pPassword) {
            mMail = pMail;
            mUsername = pUsername;
            mPassword = pPassword;
        }
    }

    /**
     * Handles the log-in request; mUser pre-fills the user name when the dialog is reopened.
     */
    public class LogUserJsonHttpResponseHandler extends JsonHttpResponseHandler {
        private String mUser;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if(!analyzeConnectionResponse(response)) {
                createLogInAccountDialog();
            } else {
                // On an accepted log-in, performConnection has already run in
                // analyzeConnectionResponse before the main screen is started here.
                startActivity(new Intent(getActivity(), MainFragmentActivity.class));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            int errorCode = JSONTools.getInt(errorResponse, "errCode");
            createLogInAccountDialog(errorCode, null);
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // -1 marks a failure whose body is not a JSON object, so no server error code is
            // available.
            createLogInAccountDialog(-1, null);
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            createLogInAccountDialog(-1, null);
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        private void createLogInAccountDialog() {
            createLogInAccountDialog(0, null);
        }

        private void createLogInAccountDialog(int error, String errorMessage) {
            LogInDialog login = new LogInDialog();
            login.setUsernameSelected(mUser);
            login.setmResponseHandler(new LogUserJsonHttpResponseHandler());
            if(error != 0)
                login.setError(error, errorMessage);
            // show() can throw IllegalStateException when the activity's state has already been
            // saved; in that case the activity's error handler runs and a toast is shown instead.
            try {
                if (getActivity() != null)
                    login.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
            } catch (IllegalStateException ex) {
                ((DefaultCalravelFragmentActivity) getActivity()).managePlayError(ex);
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Stores the user name to pre-fill if the log-in dialog has to be reopened.
         */
        public void setParameters(String parameters) {
            mUser = parameters;
        }
    }

}
