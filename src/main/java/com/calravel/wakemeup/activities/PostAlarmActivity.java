/*
 * Lets the user write a message about their alarm and send it through RequestCalravel. A click
 * reads the text, asks for Facebook publish permission when it is missing, and sends the request.
 * PostAlarmResponseHandler reads the reply, and only a 200 status closes the screen with
 * RESULT_OK.
 */
package com.calravel.wakemeup.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.RequestCalravel;
import com.calravel.wakemeup.fonts.Fonts;
import com.calravel.wakemeup.social.FacebookManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Shares the user's alarm: the message written here is posted through the server, and the screen
 * ends with RESULT_OK once the server has taken it.
 */
public class PostAlarmActivity extends DefaultCalravelFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_postalarm);
        Fonts.set(Fonts.ALEO_LIGHT, this, (TextView) findViewById(R.id.editText_message));

        findViewById(R.id.button_publishFB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = ((EditText) findViewById(R.id.editText_message)).getText().toString();
                if (!FacebookManager.hasPublishPermissions()) {
                    FacebookManager.RequestForPublish(PostAlarmActivity.this);
                }
                // The reply comes back in PostAlarmResponseHandler, not here.
                new RequestCalravel(PostAlarmActivity.this).executePostAlarm(message, new PostAlarmResponseHandler());
            }
        });
    }

    /**
     * setResult and finish are posted with runOnUiThread, so they run on the main thread whatever
     * thread calls handleResponse.
     */
    class PostAlarmResponseHandler implements ResponseHandler<String> {

        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            // The body is read before the status is checked, so it is consumed and returned in
            // every case.
            String responseStr = EntityUtils.toString(response.getEntity());
            // Any other status leaves the screen open with no result set.
            if (response.getStatusLine().getStatusCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            }
            return responseStr;
        }
    }
}
