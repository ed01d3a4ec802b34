/*
 * Preference dialog for editing the profile description. When the dialog view is created, the text
 * field is filled from the app preferences. On OK the new text is saved to the preferences, the
 * hosting PreferencesActivity refreshes, and the text is posted to the service. A failed post with
 * a text body shows a toast.
 */
package com.calravel.wakemeup.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.PreferencesActivity;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ProfilDescriptionDialog extends DialogPreference implements DialogInterface.OnClickListener {
    private EditText mEditText;

    /**
     * This two-argument constructor is the one used when the preference is inflated from XML.
     */
    public ProfilDescriptionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK saves. Cancel and other buttons change nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String description = mEditText.getText().toString();
            ((CalravelApplication)getContext().getApplicationContext()).getPreferences().setDescription(description);
            // The preference must be hosted in a PreferencesActivity, or this cast throws
            // ClassCastException. The local save and the refresh happen before the post, so the
            // new text stays even if the server call fails.
            PreferencesActivity preferenceActivity= (PreferencesActivity)getContext();
            preferenceActivity.refresh();
            RequestParams params  = new RequestParams();
            params.add("description", description);
            CalravelRestClient.post(getContext().getString(R.string.calravel_service_me_setDescription), params, new UpdateProfilResponseHandler(), getContext());

        }
    }
    @Override
    protected View onCreateDialogView() {

        // The layout comes from the preference's dialog layout and must contain
        // editText_profilDescription.
        View view = super.onCreateDialogView();

        mEditText = (EditText) view.findViewById(R.id.editText_profilDescription);
        mEditText.setText(((CalravelApplication)getContext().getApplicationContext()).getPreferences().getDescription());
        return view;
    }

    /**
     * Only the failure overload with a string body shows the toast. Every other callback keeps the
     * superclass behaviour.
     */
    private class UpdateProfilResponseHandler extends JsonHttpResponseHandler{

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(ProfilDescriptionDialog.this.getContext(), R.string.textView_error_no_server, Toast.LENGTH_SHORT).show();
            super.onFailure(statusCode, headers, responseString, throwable);
        }
    }
}
