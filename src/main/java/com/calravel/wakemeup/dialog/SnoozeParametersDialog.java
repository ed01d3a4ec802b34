/*
 * Preference dialog for choosing the snooze length. Building the dialog view reads the stored
 * snooze value from the application's preferences and shows it in a NumberPicker limited to 2 to
 * 59. Each change the user makes is copied into a field. OK writes that field back and asks the
 * hosting PreferencesActivity to refresh; Cancel leaves the stored value untouched.
 */
package com.calravel.wakemeup.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.PreferencesActivity;
import com.calravel.wakemeup.application.CalravelApplication;

public class SnoozeParametersDialog extends DialogPreference implements DialogInterface.OnClickListener {

    /**
     * Pending choice for the open dialog; reloaded from preferences every time the view is
     * created, so a value picked and then cancelled does not carry over to the next opening.
     */
    private int snoozeSelected = 0;

    public SnoozeParametersDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(R.drawable.icon_snooze);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ((CalravelApplication) getContext().getApplicationContext()).getPreferences().setSnooze(snoozeSelected);
            // Requires the preference to live inside a PreferencesActivity; any other host context
            // makes this cast throw ClassCastException.
            PreferencesActivity preferenceActivity = (PreferencesActivity) getContext();
            preferenceActivity.refresh();
        }
    }

    @Override
    protected View onCreateDialogView() {
        snoozeSelected = ((CalravelApplication) getContext().getApplicationContext()).getPreferences().getSnooze();

        View view = super.onCreateDialogView();
        NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker_snoozeLenght);
        // Only values from 2 to 59 can be picked; snoozeSelected keeps the stored value until the
        // user actually moves the picker.
        numberPicker.setMaxValue(59);
        numberPicker.setMinValue(2);
        numberPicker.setValue(((CalravelApplication) getContext().getApplicationContext()).getPreferences().getSnooze());
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                snoozeSelected = newVal;
            }
        });

        return view;
    }
}
