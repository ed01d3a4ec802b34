package com.calravel.wakemeup.exceptions;

import org.json.JSONException;

/**
 * Extends JSONException, so any handler catching JSONException also catches this.
 */
public class NullSongAuthorName extends JSONException {

    /**
     * Constructs a new {@code NullSongAuthorName} with the specified detail message.
     *
     * @param message the detail message for this exception.
     */
    public NullSongAuthorName(String message) {
        super(message);
    }
}
