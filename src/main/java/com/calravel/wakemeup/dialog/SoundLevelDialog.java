/*
 * Preference dialog for the alarm sound level, shown on a SeekBar whose range is the music
 * stream's maximum volume from AudioManager. The stored level is loaded when the view is built.
 * Each drag updates a pending field and a "level/max" label. OK saves the pending level and
 * refreshes the hosting PreferencesActivity; Cancel discards it.
 */
package com.calravel.wakemeup.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.activities.PreferencesActivity;
import com.calravel.wakemeup.application.CalravelApplication;

public class SoundLevelDialog extends DialogPreference implements DialogInterface.OnClickListener {

    /**
     * Pending level shown in the open dialog; set from preferences when the view is built and
     * overwritten on each SeekBar move.
     */
    int soundLevel;

    public SoundLevelDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ((CalravelApplication) getContext().getApplicationContext()).getPreferences().setSoundLevel(soundLevel);
            // Host context must be a PreferencesActivity, or this cast throws ClassCastException.
            PreferencesActivity preferenceActivity = (PreferencesActivity) getContext();
            preferenceActivity.refresh();
        }
    }

    @Override
    protected View onCreateDialogView() {
        soundLevel = ((CalravelApplication) getContext().getApplicationContext()).getPreferences().getSoundLevel();
        View view = super.onCreateDialogView();
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The music stream's volume steps are used directly as the SeekBar range, so progress 0 to
        // max is a device volume index, not a percentage.
        int maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar_sound_level);

        seekBar.setMax(maxLevel);
        // The listener is attached after this call, so this initial setProgress does not run it;
        // the label is therefore filled in separately below.
        seekBar.setProgress(((CalravelApplication) getContext().getApplicationContext()).getPreferences().getSoundLevel());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Builds the label from the live position, e.g. progress 7 on a stream with max 15
                // gives "7/15".
                soundLevel = progress;
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                int maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                String description = Integer.toString(progress) + "/" + Integer.toString(maxLevel);
                ((TextView) view.findViewById(R.id.textView_soundDescription)).setText(description);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Initial label from the stored level, since the change listener was not attached when the
        // progress was first set.
        String description = Integer.toString(((CalravelApplication) getContext().getApplicationContext()).getPreferences().getSoundLevel()) + "/" + Integer.toString(maxLevel);
        ((TextView) view.findViewById(R.id.textView_soundDescription)).setText(description);

        return view;
    }
}
