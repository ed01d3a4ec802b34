/*
 * Registers the device with Google Cloud Messaging on an AsyncTask and passes the returned
 * registration id to CalravelApplication for storage. The constructor captures the context and the
 * application object, and registerInBackground then does the blocking register call off the
 * calling thread.
 */
package com.calravel.wakemeup.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calravel.wakemeup.application.CalravelApplication;

import java.io.IOException;

public class gcmManager {

	/**
	 * Constructeur
	 * 
	 * @param context
	 */
	public gcmManager(Context context) {
		this.context = context;
		
		// The application class must be CalravelApplication or this cast throws.
		calravelApp = (CalravelApplication) this.context.getApplicationContext();

	}

	public void registerInBackground() {
		AsyncTask async = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";

				try {
			          // gcm is created lazily and reused by later registrations from this
			          // instance.
			          if (gcm == null) {
			              gcm = GoogleCloudMessaging.getInstance(context);
			          }
			          // register blocks on the network, which is why it runs in doInBackground. On
			          // IOException, storeRegistrationId is skipped and msg holds the error text.
			          String regid = gcm.register(SENDER_ID);
			          msg = "Device registered, registration ID=" + regid;

			          calravelApp.storeRegistrationId(regid);
			        } catch (IOException ex) {
			          msg = "Error :" + ex.getMessage();
			        }
					return msg;
			}
		};
		// The raw AsyncTask takes Object params, and doInBackground ignores them.
		async.execute(null, null, null);
	}

	private Context context;
	/**
	 * This is the sender id passed to gcm.register.
	 */
	private final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private GoogleCloudMessaging gcm;
	private CalravelApplication calravelApp;

}
