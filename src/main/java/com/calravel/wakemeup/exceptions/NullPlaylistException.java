/*
 * Checked exception with no members of its own; only its type matters.
 */
package com.calravel.wakemeup.exceptions;

public class NullPlaylistException extends Exception {
}
