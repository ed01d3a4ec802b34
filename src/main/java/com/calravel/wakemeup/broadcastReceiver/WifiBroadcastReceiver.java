/*
 * Reacts to a wifi broadcast on days the alarm is set. It records in preferences whether wifi was
 * on. If wifi was off, it turns wifi on, nudges the supplicant to connect, and pings the server 20
 * seconds later. The ping's response handler parses the body as JSON and switches wifi off again
 * unless the body holds an "ok" field. When wifi was already on, only its state is recorded; on an
 * unselected day nothing happens.
 */
package com.calravel.wakemeup.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.calravel.wakemeup.RequestCalravel;
import com.calravel.wakemeup.application.CalravelApplication;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = WifiBroadcastReceiver.class.getSimpleName();
    private Handler mHandler;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.v(TAG, "WIFI TRIGGER");
        if (AlarmManagerBroadcastReceiver.isDaySelected(context)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Boolean isWifiEnabled = wifiManager.isWifiEnabled();
            ((CalravelApplication) context.getApplicationContext()).getPreferences().setWifi(isWifiEnabled);
            if (!isWifiEnabled) {
                wifiManager.setWifiEnabled(true);
                ConnectivityManager _androidConnectivityMgr = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Read right after the enable request, so this and the state below may still show
                // the radio off or turning on.
                NetworkInfo wifiInfo = _androidConnectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                int wifiState = wifiManager.getWifiState();
                // Repeats the enable request when the radio still reads as off or shutting down.
                if (wifiManager.isWifiEnabled() == false || wifiState == WifiManager.WIFI_STATE_DISABLED
                        || wifiState == WifiManager.WIFI_STATE_DISABLING) {
                    wifiManager.setWifiEnabled(true);
                }
                // if we are neither connected nor in the process of connecting
                if (wifiInfo.isConnectedOrConnecting() == false) {
                    // ping the supplicant
                    wifiManager.pingSupplicant();
                    // if we are currently flagged as started
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        // toggle wifi off and on again
                        try {
                            // The off-then-on restart runs only when the state read earlier was
                            // ENABLED; a SecurityException is ignored and the steps below still
                            // run.
                            wifiManager.setWifiEnabled(false);
                            wifiManager.setWifiEnabled(true);

                        } catch (SecurityException e) {
                        }
                    }
                    // Drops any current association, then scans and asks the supplicant to
                    // reassociate and reconnect.
                    wifiManager.disconnect();
                    wifiManager.startScan();
                    wifiManager.reassociate();
                    wifiManager.reconnect();
                }


                Runnable taskCheckForCnx = new Runnable() {
                    public void run() {
                        // Runs 20 seconds after onReceive, after the receiver call has returned,
                        // and uses the context captured from it.
                        RequestCalravel req = new RequestCalravel(context);
                        ResponseHandler<String> handler = new ResponseHandler<String>() {

                            @Override
                            public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                                String responseStr = EntityUtils.toString(response.getEntity());
                                Boolean returnOK = false;
                                try {
                                    JSONObject jobject = new JSONObject(responseStr);
                                    // getString throws JSONException when "ok" is absent, which
                                    // leaves returnOK false; it never returns null, so any "ok"
                                    // value counts as success.
                                    String okstatus = jobject.getString("ok");
                                    if (okstatus != null) {
                                        returnOK = true;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    // switch wifi back off when the server could not be reached
                                    if (returnOK == false) {
                                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                        wifiManager.setWifiEnabled(false);
                                        Log.v("calravel", "Ping serveur NOT OK !!!!!!!!!!!! switching wifi off !");
                                    } else {
                                        Log.v("calravel", "Ping serveur OK !");
                                    }
                                }

                                // The raw body is returned whatever the outcome, even when wifi
                                // has just been switched off.
                                return responseStr;

                            }

                        };
                        Log.v("Calravel", "EXECUTE: PING SERVEUR !");
                        req.executeGetPing(handler);
                    }
                };

                // new Handler() binds to the calling thread's looper, which for onReceive is the
                // main thread.
                mHandler = new Handler();
                // 20000 ms (20 s) gives the radio time to connect before the ping.
                mHandler.postDelayed(taskCheckForCnx, 20000);


            }
        }
    }
}
