/*
 * Runs a settings screen whose fragment shows Monday-first weekday choices and summaries for
 * snooze, sound level and description, and lets the user set a profile picture. The activity puts
 * its content resolver, a storage directory and itself in static fields in onCreate, so the static
 * nested fragment can reach them. A picture comes either from the camera, written into a temp
 * file, or from a content picker as a stream. onActivityResult uploads it through the REST client,
 * and the "Picture" URL in a success response is downloaded on a background thread and shown as a
 * circular preference icon. On stop, the selected days are written back to the application
 * preferences.
 */
package com.calravel.wakemeup.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.RequestCalravel;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.json.JSONTools;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PreferencesActivity extends PreferenceActivity {

    /**
     * Request codes let onActivityResult tell a camera result from a picker result.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_PICK_IMAGE = 2;

    /**
     * Static so the static fragment can use them; each holds the value from the most recently
     * created activity.
     */
    static ContentResolver contentResolver;
    static File externalFilesDir;
    static PreferencesActivity mPreferencesActivity;
    /**
     * Kept so refresh() can forward to the fragment that is on screen.
     */
    private MyPreferenceFragment frag;

    public static class MyPreferenceFragment extends PreferenceFragment {

        /**
         * File the camera writes into. It is null until dispatchTakePictureIntent creates it, and
         * it is read back in onActivityResult.
         */
        private File tmpImageFile = null;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.prefs);

            final DateFormatSymbols symbols = new DateFormatSymbols();
            // getWeekdays is indexed by Calendar constants: index 1 is Sunday, 7 is Saturday, and
            // index 0 is unused.
            String[] dayNames = symbols.getWeekdays();
            // Reorders the labels to run Monday to Sunday; only the visible entries change, not
            // the entry values.
            String[] finalDays = {dayNames[2], dayNames[3], dayNames[4], dayNames[5], dayNames[6], dayNames[7], dayNames[1]};
            ((MultiSelectListPreference) findPreference("parameter_days")).setEntries(finalDays);

            configureProfilPictureDialog();

            // Loads the current user's info so the existing profile picture can be shown as the
            // icon.
            CalravelRestClient.get(this.getString(R.string.calravel_service_user_me_info), null, new MyProfilResponseHandler(), this.getActivity());

        }

        private void configureProfilPictureDialog() {
            // The labels also serve as entry values, so the change listener compares the chosen
            // value against these same strings.
            final String[] profilSelection = {"Take a picture", "Choose a existing photo"};

            ((ListPreference) findPreference("parameter_profilpicture")).setEntries(profilSelection);
            ((ListPreference) findPreference("parameter_profilpicture")).setEntryValues(profilSelection);

            findPreference("parameter_profilpicture").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The summary says in progress until the picture is shown, an error is set, or
                    // the picture selection is abandoned.
                    findPreference("parameter_profilpicture").setSummary(getString(R.string.preference_summary_inprogress));

                    if (o.equals(profilSelection[0])) {
                        //Take a picture
                        dispatchTakePictureIntent();
                    } else if (o.equals(profilSelection[1])) {
                        //Choose a picture
                        Intent i = new Intent();
                        i.setType("image/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(i, REQUEST_PICK_IMAGE);
                    }
                    // Returning false stops the preference from storing the choice, so the list
                    // works as a menu of actions rather than a saved setting.
                    return false;
                }
            });
        }

        /**
         * Asks the media scanner to index the new photo; the broadcast goes through the static
         * activity reference.
         */
        private void galleryAddPic() {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(this.tmpImageFile);
            mediaScanIntent.setData(contentUri);
            mPreferencesActivity.sendBroadcast(mediaScanIntent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // resultCode is not checked here. createTempFile makes an empty file, so a zero length
            // means the camera wrote nothing, for example after a cancel.
            if (requestCode == REQUEST_TAKE_PHOTO) {
                if ((tmpImageFile == null) || (tmpImageFile.length() <= 0)) {
                    //File is empty, so no picture was taken
                    findPreference("parameter_profilpicture").setSummary(getString(R.string.preference_profilepicture));
                } else {
                    galleryAddPic();
                    uploadPicture(this.tmpImageFile);
                }
            } else if (requestCode == REQUEST_PICK_IMAGE) {
                // A null intent means the picker returned nothing, so the summary goes back to its
                // default text.
                if (data != null) {
                    Uri selectedImage = data.getData();
                    try {
                        // The stream is opened through the activity's content resolver. If the URI
                        // can't be opened, the summary is reset.
                        uploadPicture(contentResolver.openInputStream(selectedImage));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        findPreference("parameter_profilpicture").setSummary(getString(R.string.preference_profilepicture));
                    }
                } else {
                    findPreference("parameter_profilpicture").setSummary(getString(R.string.preference_profilepicture));
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Sends the file as the multipart field "Picture" to the upload URL, which is formatted
         * with the application's token.
         */
        private void uploadPicture(File mFile) {
            try {
                RequestParams params = new RequestParams();
                params.put("Picture", mFile);

                CalravelRestClient.post(String.format(this.getString(R.string.calravel_service_me_upload_picture), ((CalravelApplication) getActivity().getApplicationContext()).getCalravelToken()), params, new UploadProfilePictureResponseHandler(), this.getActivity());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * Stream variant for picker results; RequestParams.put with a stream throws no checked
         * exception, so no try block is needed.
         */
        private void uploadPicture(InputStream mFile) {
            RequestParams params = new RequestParams();
            params.put("Picture", mFile);

            CalravelRestClient.post(String.format(this.getString(R.string.calravel_service_me_upload_picture), ((CalravelApplication) getActivity().getApplicationContext()).getCalravelToken()), params, new UploadProfilePictureResponseHandler(), this.getActivity());
        }

        /**
         * The file lands in the directory the activity chose in onCreate. An IOException
         * propagates to dispatchTakePictureIntent.
         */
        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "Calravel_" + timeStamp + "_";
            // createTempFile inserts random digits between prefix and suffix, giving
            // Calravel_<yyyyMMdd_HHmmss>_<digits>.jpg. Two photos taken in the same second still get
            // different names.
            File image = File.createTempFile(imageFileName, ".jpg", externalFilesDir);
            return image;
        }

        /**
         * If the temp file can't be created, the exception is dropped and no camera is launched.
         */
        private void dispatchTakePictureIntent() {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            if (photoFile != null) {
                this.tmpImageFile = photoFile;
                // EXTRA_OUTPUT makes the camera write the full image into photoFile. That is why
                // onActivityResult reads tmpImageFile rather than the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }

        /**
         * Only the plain-string failure overload changes the summary, to the server error text;
         * the JSON failure overloads just delegate.
         */
        class UploadProfilePictureResponseHandler extends JsonHttpResponseHandler {
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
                findPreference("parameter_profilpicture").setSummary(getString(R.string.textView_error_no_server));
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, final JSONObject response) {
                try {
                    // The response's "Picture" field is treated as an image URL. If it is
                    // malformed, only a stack trace is printed and the icon stays as it was.
                    updateProfilIcon(new URL(JSONTools.getString(response, "Picture")));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                super.onSuccess(statusCode, headers, response);
            }

        }

        @Override
        public void onResume() {
            super.onResume();
            refresh();
        }

        /**
         * Downloads on a new thread to keep network I/O off the main thread, then posts the
         * summary and icon change back to the UI thread through the static activity.
         */
        private void updateProfilIcon(final URL pURL) {

            Thread thread = new Thread(new Runnable() {
                private void updateProfile(final URL pURL) {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) pURL.openConnection();
                        connection.connect();

                        InputStream input = connection.getInputStream();
                        final Bitmap x = BitmapFactory.decodeStream(input);

                        mPreferencesActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findPreference("parameter_profilpicture").setSummary("");
                                findPreference("parameter_profilpicture").setIcon(new BitmapDrawable(RequestCalravel.getCircleBitmap(x)));
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after both success and IOException, so the connection is always
                        // closed.
                        if (connection != null)
                            connection.disconnect();
                    }
                }
                @Override
                public void run() {
                    updateProfile(pURL);
                }
            });
            thread.start();
        }

        /**
         * Handles the user-info request from onCreate; on success it shows the picture the same
         * way an upload success does.
         */
        class MyProfilResponseHandler extends JsonHttpResponseHandler {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, final JSONObject response) {
                try {
                    updateProfilIcon(new URL(JSONTools.getString(response, "Picture")));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                super.onSuccess(statusCode, headers, response);
            }
        }

        public void refresh() {
            // Summaries are rebuilt from the application preferences each time, since those values
            // can change elsewhere; it runs on resume and through the activity's refresh().
            findPreference("parameter_snooze").setSummary(String.format(getString(R.string.preference_summary_snooze), ((CalravelApplication) getActivity().getApplication()).getPreferences().getSnooze()));

            AudioManager audioManager = (AudioManager) (getActivity()).getSystemService(Context.AUDIO_SERVICE);
            // The sound summary reads as level over the music stream's maximum, for example 7 with
            // a maximum of 15 gives "7/15".
            int maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            findPreference("parameter_sound").setSummary(((CalravelApplication) getActivity().getApplication()).getPreferences().getSoundLevel() + "/" + maxLevel);
            findPreference("parameter_description").setSummary(((CalravelApplication) getActivity().getApplication()).getPreferences().getDescription());
        }

        @Override
        public void onStop() {

            // Days are saved only here, reading the preference's current selection, so the choices
            // are kept whenever the fragment stops.
            Set<String> days = ((MultiSelectListPreference) findPreference("parameter_days")).getValues();
            ((CalravelApplication) getActivity().getApplicationContext()).getPreferences().setDays(days);

            super.onStop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 19 the app-specific external directory is used; older versions use the shared
        // public Pictures folder.
        if (Build.VERSION.SDK_INT >= 19) {
            externalFilesDir = getExternalFilesDir(null);
        } else {
            externalFilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        // Static self reference that the fragment uses to send broadcasts and to run work on the
        // UI thread.
        mPreferencesActivity = this;

        this.frag = new MyPreferenceFragment();
        // The fragment replaces the whole content view. Since commit is asynchronous,
        // contentResolver is set before the fragment's onCreate runs.
        getFragmentManager().beginTransaction().replace(android.R.id.content, this.frag).commit();

        contentResolver = this.getContentResolver();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * frag is assigned in onCreate, so this must only be called after the activity has been
     * created.
     */
    public void refresh() {
        this.frag.refresh();
    }
}
