/*
 * Dialog that collects an email, username and password and posts them to the account-creation
 * service. The email field starts with an email-shaped device account, or with a value passed in.
 * If local checks fail, the dialog opens a new copy of itself carrying the typed values and an
 * error code. The copy turns the code into text, colours the faulty field and focuses it. The
 * response handler and target fragment move from copy to copy, so server errors can be shown the
 * same way by the caller.
 */
package com.calravel.wakemeup.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.fragment.ConnectionFragment;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class CreateAccountDialog extends DialogFragment {
    private AlertDialog mDialog;
    private View mDialogView;
    /**
     * When set, this replaces the default device email in the field.
     */
    private String mEmailSelected = null;
    private String mUsername;
    /**
     * 0 means no error. Any other value is compared with the error_* integer resources.
     */
    private int mError = 0;
    private String mErrorMessage;

    public void setEmailSelected(String pMail){
        mEmailSelected = pMail;
    }

    /**
     * Pass a null message to have setErrorMessage look up text for the code.
     */
    public void setError(int pError, String pErrorMessage){
        mError = pError;
        mErrorMessage = pErrorMessage;
    }
    /**
     * Text is looked up only when a code is set and no message was given. A code with no match
     * leaves the message null, and the view then shows empty text. It needs mDialogView to be
     * inflated.
     */
    private void setErrorMessage(){
        if (mError != 0 && mErrorMessage == null) {
            Resources res = getResources();
            if (mError == res.getInteger(R.integer.error_email_taken)){
                mErrorMessage = res.getString(R.string.textView_error_mail_taken);
            }else if(mError == res.getInteger(R.integer.error_username_taken)){
                mErrorMessage = res.getString(R.string.textView_error_username_taken);
            }else if(mError == res.getInteger(R.integer.error_mailfblogin)){
                mErrorMessage = getString(R.string.textView_error_mailfblogin);
            }
        }
        ((TextView)mDialogView.findViewById(R.id.textView_error_text_creation)).setText(mErrorMessage);
    }
    private String getDefaultMail(){
        String returnValue =  "";
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            if(Patterns.EMAIL_ADDRESS.matcher(account.name).matches()){
                if(returnValue.isEmpty() || account.type.equals("com.google")){
                    returnValue = account.name;
                }
            }
        }
        return returnValue;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is passed because the view goes into the dialog, not into an existing layout.
        mDialogView = inflater.inflate(R.layout.dialog_create_account, null);

        EditText editMail = ((EditText)mDialogView.findViewById(R.id.editText_email));

        // The device default is written first, so a value passed in through setEmailSelected below
        // overwrites it.
        editMail.setText(getDefaultMail());

        EditText editUsername = ((EditText)mDialogView.findViewById(R.id.editText_username));
        EditText editPassword = ((EditText)mDialogView.findViewById(R.id.editText_password));
        // Each prefilled field moves focus on to the next empty one. The last requestFocus wins:
        // when a password is carried over, focus goes back to username.
        if(mEmailSelected != null){
            editMail.setText(mEmailSelected);
            mDialogView.findViewById(R.id.editText_username).requestFocus();
        }
        if(mUsername != null){

            editUsername.setText(mUsername);
            mDialogView.findViewById(R.id.editText_password).requestFocus();
        }
        if(mPassword != null){
            ((EditText)mDialogView.findViewById(R.id.editText_password)).setText(mPassword);
            mDialogView.findViewById(R.id.editText_username).requestFocus();
        }

        // These run after the prefills, so the field named by the error takes focus over the
        // prefill focus.
        setErrorMessage();
        checkError(editMail, editUsername, editPassword);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(mDialogView)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        RequestParams params = new RequestParams();
                        // Values are read from the view when the button is clicked, not from the
                        // fields set earlier.
                        String mail = String.valueOf(((EditText)mDialogView.findViewById(R.id.editText_email)).getText());
                        String userName = String.valueOf(((EditText)mDialogView.findViewById(R.id.editText_username)).getText());
                        String password =String.valueOf(((EditText)mDialogView.findViewById(R.id.editText_password)).getText());

                        String errorMessage = null;
                        int errorCode = 0;

                        params.add("email", mail);
                        params.add("login", userName);
                        params.add("passwd", password);

                        // Only the first failed check is reported: email first, then username,
                        // then password. Both length limits are 5, so "abcd" fails and "abcde"
                        // passes.
                        if(!android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches()){
                            errorCode = getResources().getInteger(R.integer.error_email_not_valid);
                            errorMessage = getString(R.string.textView_error_mail_invalid);
                        }else if(userName.length() < 5){
                            errorCode = getResources().getInteger(R.integer.error_username_not_valid);
                            errorMessage = getString(R.string.textView_error_username_small);
                        }else if(password.length() < 5){
                            errorCode = getResources().getInteger(R.integer.error_password_not_correct);
                            errorMessage = getString(R.string.textView_error_password_small);
                        }
                        if(errorCode == 0) {
                            // A dialog remade by the framework, after a rotation, has no handler:
                            // its caller, the target, gives a new one.
                            if (mResponseHandler == null)
                                mResponseHandler = ((ConnectionFragment) getTargetFragment()).new CreateAccountJsonHttpResponseHandler();
                            ((ConnectionFragment.CreateAccountJsonHttpResponseHandler) mResponseHandler).setParameters(mail,userName,password);
                            // The service URL is a string resource. The handler has just received
                            // the typed values through setParameters.
                            CalravelRestClient.post(getString(R.string.calravel_service_create_account), params, mResponseHandler, getActivity());
                        }else {
                            // The AlertDialog closes on a positive click, so a new dialog is shown
                            // with the typed values, the error, the same handler and the same
                            // target fragment.
                            CreateAccountDialog newdialog = new CreateAccountDialog();
                            newdialog.setResponseHandler(mResponseHandler);
                            newdialog.setTargetFragment(getTargetFragment(), 0);
                            newdialog.setError(errorCode, errorMessage);
                            newdialog.setEmailSelected(mail);
                            newdialog.setUsernameSelected(userName);
                            newdialog.setPasswordSelected(password);

                            newdialog.show(getFragmentManager(), "NoticeDialogFragment");
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do Nothing
                    }
                });
        builder.setTitle(R.string.dialog_createaccount_title);

        mDialog = builder.create();
        return mDialog;
    }
    /**
     * Prefills the password field when not null.
     */
    private String mPassword;

    /**
     * It does nothing when mError is 0. Otherwise it shows the error container, and each field
     * matching the code turns orange and takes focus.
     */
    private void checkError(EditText editMail, EditText editUsername, EditText editPassword) {
        if (mError != 0) {
            mDialogView.findViewById(R.id.linearLayout_error_create_account).setVisibility(View.VISIBLE);
            if (getResources().getInteger(R.integer.error_email_taken) == mError ||
                    getResources().getInteger(R.integer.error_email_not_valid) == mError) {
                editMail.setTextColor(getResources().getColor(R.color.calravel_orange));
                editMail.requestFocus();
            }
            // Matches both the taken and the not-valid username codes.
            if (editUsername != null && getResources().getInteger(R.integer.error_username_taken) == mError || getResources().getInteger(R.integer.error_username_not_valid) == mError) {
                editUsername.setTextColor(getResources().getColor(R.color.calravel_orange));
                editUsername.requestFocus();
            }
            // Matches both the incorrect password and the not-matching password codes.
            if (editPassword != null && (getResources().getInteger(R.integer.error_password_not_correct) == mError ||
                    getResources().getInteger(R.integer.error_password_not_match) == mError)) {
                editPassword.setTextColor(getResources().getColor(R.color.calravel_orange));
                editPassword.requestFocus();
            }
        }
    }

    /**
     * When it is used, it must be a ConnectionFragment.CreateAccountJsonHttpResponseHandler,
     * because the positive button casts it to that type.
     */
    private AsyncHttpResponseHandler mResponseHandler;

    public void setResponseHandler(AsyncHttpResponseHandler pResponseHandler) {
        mResponseHandler = pResponseHandler;
    }

    public void setPasswordSelected(String password) {
        mPassword = password;
    }

    public void setUsernameSelected(String username) {
        mUsername = username;
    }

}
