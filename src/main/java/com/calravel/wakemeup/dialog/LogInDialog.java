/*
 * Dialog that posts a user name and password to the login service. It prefills the user field and
 * shows an error box when an error code has been set. The response handler comes from the caller
 * and, when present, receives the typed user before the request goes out.
 */
package com.calravel.wakemeup.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.fragment.ConnectionFragment;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class LogInDialog extends DialogFragment {
    private View mDialogView;
    private AsyncHttpResponseHandler mResponseHandler;
    /**
     * setSelectedEmail and setUsernameSelected both write this field, which prefills the user
     * field.
     */
    private String mEmail = null;
    public void setSelectedEmail(String pEmail){
        mEmail=pEmail;
    }
    /**
     * 0 means no error. Any other value is compared with the error_* integer resources.
     */
    private int mError;
    private String mErrorMessage;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mDialogView = inflater.inflate(R.layout.dialog_login_account, null);

        ((EditText) mDialogView.findViewById(R.id.editText_user)).setText(mEmail);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(mDialogView)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        RequestParams params = new RequestParams();
                        // Values are read from the view when OK is clicked.
                        String user =String.valueOf(((EditText)mDialogView.findViewById(R.id.editText_user)).getText());
                        String password =String.valueOf(((EditText)mDialogView.findViewById(R.id.editText_password)).getText());
                        params.add("user", user);
                        params.add("passwd", password);
                        // When present, the handler must be a
                        // ConnectionFragment.LogUserJsonHttpResponseHandler because of the cast on
                        // the next line.
                        if(LogInDialog.this != null && mResponseHandler != null) {
                            ((ConnectionFragment.LogUserJsonHttpResponseHandler) mResponseHandler).setParameters(user);
                        }
                        // The login URL is a string resource. The request is sent whether or not a
                        // handler was set.
                        CalravelRestClient.post( getString(R.string.calravel_service_login), params, mResponseHandler, getActivity());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do Nothing
                    }
                });
        // Called after mDialogView is inflated, because setErrorMessage looks up its views.
        setErrorMessage();
        builder.setTitle(R.string.dialog_login_title);
        return builder.create();
    }

    /**
     * Text is looked up only when a code is set and no message was given. The error box is shown
     * for any non-zero code, even one with no matching text, which leaves the text view empty.
     */
    private void setErrorMessage(){
        if (mError != 0 && mErrorMessage == null) {
            Resources res = getResources();
            if (mError == res.getInteger(R.integer.error_unknow)){
                mErrorMessage = res.getString(R.string.textView_error_unknow);
            }else if(mError == res.getInteger(R.integer.error_fail_login)){
                mErrorMessage = res.getString(R.string.textView_error_login_fail);
            }
        }
        if (mError != 0) {
            mDialogView.findViewById(R.id.linearLayout_error_create_account).setVisibility(View.VISIBLE);
        }
        ((TextView)mDialogView.findViewById(R.id.textView_error_text_creation)).setText(mErrorMessage);
    }


    /**
     * Set before the dialog is shown so that the OK button can pass the user to it.
     */
    public void setmResponseHandler(AsyncHttpResponseHandler mResponseHandler) {
        this.mResponseHandler = mResponseHandler;
    }

    public void setUsernameSelected(String usernameSelected) {
        mEmail = usernameSelected;
    }


    /**
     * Pass a null message to have setErrorMessage look up text for the code.
     */
    public void setError(int error, String errorMessage) {
        mError = error;
        mErrorMessage = errorMessage;
    }

}
