/*
 * Shows the radios the server offers in a grid and lets the user choose the default one.
 * onCreateView draws the grid once with no radios, leaving the loader visible, and requests the
 * full list. RadioListResponseHandler rebuilds radios from the response and calls updateRadioList,
 * which marks the radio whose id equals the application's stored default. A tap moves the mark in
 * the grid, stores the id in the application, posts it to the server and records analytics.
 * Failures set a footer whose click repeats the request with a new handler.
 */
package com.calravel.wakemeup.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.DefaultCalravelFragmentActivity;
import com.calravel.wakemeup.adapter.RadiosAdapter;
import com.calravel.wakemeup.analytics.Analytics;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.restclients.CalravelRestClient;
import com.calravel.wakemeup.structure.Radio;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment contains the grid view of available radios.
 */
public class RadioGridFragment extends DefaultCalravelFragment implements AdapterView.OnItemClickListener {


    /**
     * Verbose log message written after each grid refresh.
     */
    public final  static String LOG_RADIO_DISPLAY="LOG_RADIO_DISPLAY";
    private GridView mGridView;
    private RadiosAdapter mAdapter;
    /**
     * Null until the first successful response; later responses refill the same list.
     */
    private ArrayList<Radio> radios;
    /**
     * Full-screen loader from the fragment layout, hidden once radios are shown.
     */
    private View _loader;
    private View fragmentView;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        fragmentView = inflater.inflate(R.layout.layout_fragment_radios, container, false);
        mAdapter = new RadiosAdapter(getActivity(), R.id.linearLayout_item_radio);
        mGridView = (GridView) fragmentView.findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(this);

        _loader = fragmentView.findViewById(R.id.linearLayout_full_loader);

        ((DefaultCalravelFragmentActivity)getActivity()).setLoader(fragmentView);

        // radios is still null here, so this binds the empty adapter and the loader stays visible.
        updateRadioList();

        CalravelRestClient.get(getString(R.string.calravel_service_getAllRadios), null, new RadioListResponseHandler(), getActivity());
        return fragmentView;
    }

    public void hideLoader() {
        _loader.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread and does nothing if the fragment is detached. The adapter is cleared
     * and refilled from radios, and each radio's default flag is reset from the application's
     * stored id: with a default of 3 and ids 1, 3 and 5, only id 3 is marked.
     */
    public void updateRadioList() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.clear();
                    if (getActivity() != null) {
                        CalravelApplication app = (CalravelApplication) getActivity().getApplication();
                        int defaultRadioID = app.getDefaultRadioID();
                        // Only a non-empty list hides the loader and sets the footer that opens
                        // the feedback form; an empty response leaves the loader shown.
                        if (radios != null && radios.size() > 0) {
                            hideLoader();
                            ((DefaultCalravelFragmentActivity) getActivity()).setFooter(R.string.textView_askForRadio, new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    ((DefaultCalravelFragmentActivity) getActivity()).configureAndShowFeedback();

                                }
                            }, fragmentView);
                        }
                        if (radios != null) {
                            for (Radio radio : radios) {
                                if (radio.getRadioId() == defaultRadioID)
                                    radio.setDefault(true);
                                else
                                    radio.setDefault(false);
                                mAdapter.add(radio);
                            }
                        }
                        // The adapter is set again on every refresh, so the grid rebinds to the
                        // same adapter each time.
                        mGridView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        Log.v("Calravel", LOG_RADIO_DISPLAY);
                    }
                }
            });
        }

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // All flags are cleared first so that only the clicked radio stays marked, without waiting
        // for the server.
        Radio radioClicked = mAdapter.getItem(position);
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i) != null)
                mAdapter.getItem(i).setDefault(false);
        }
        radioClicked.setDefault(true);
        mAdapter.notifyDataSetChanged();
        CalravelApplication app = (CalravelApplication) (getActivity().getApplication());
        // Stored in the application so that a later updateRadioList marks this radio.
        app.setDefaultRadioID(radioClicked.getRadioId());


        RequestParams jparams = new RequestParams();
        jparams.put("radioID", radioClicked.getRadioId());
        // The server call uses a plain handler, so its result does not change the grid.
        CalravelRestClient.post(getString(R.string.calravel_service_me_setRadio), jparams, new JsonHttpResponseHandler(), getActivity());

        Analytics.Track(getActivity(),
                getString(R.string.MIXPANEL_TRACK_Set_Radio),
                Analytics.CreateProperty("Radio Name", radioClicked.getName()));

        Analytics.SetUser(getActivity(), "Selected_Radio", radioClicked.getName());


    }


    class RadioListResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
            // Only an HttpResponseException, meaning the server answered with an error status,
            // gets the server error footer; its click starts a new GET with a new handler.
            if (throwable instanceof HttpResponseException && getActivity() != null) {
                ((DefaultCalravelFragmentActivity) getActivity()).setFooter(R.string.textView_error_no_server, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        CalravelRestClient.get(getString(R.string.calravel_service_getAllRadios), null, new RadioListResponseHandler(), getActivity());
                    }
                }, fragmentView);
            }
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
            // An IOException here is treated as no connection; the footer's retry repeats the same
            // GET.
            if (throwable instanceof IOException) {
                if (RadioGridFragment.this != null && RadioGridFragment.this.getActivity() != null) {
                    // There is no Internet connexion
                    ((DefaultCalravelFragmentActivity) RadioGridFragment.this.getActivity()).setFooter(R.string.textView_error_nointernet, new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            CalravelRestClient.get(getString(R.string.calravel_service_getAllRadios), null, new RadioListResponseHandler(), RadioGridFragment.this.getActivity());
                        }
                    }, fragmentView);
                }
            }
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
            // The list is reused when present; the adapter still shows the old entries until
            // updateRadioList clears it.
            if (radios != null) {
                radios.clear();
            } else
                radios = new ArrayList<>();

            try {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject message = response.getJSONObject(i);
                    radios.add(new Radio(message));
                }
                // This call is inside the try, so a JSONException on any entry skips the refresh
                // and radios keeps only the entries parsed before it.
                updateRadioList();
            } catch (JSONException ignored) {
            }
            super.onSuccess(statusCode, headers, response);
        }

    }

}
