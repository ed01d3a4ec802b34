/*
 * Event type with no data; only its class carries meaning.
 */
package com.calravel.wakemeup.event;

public class ReloadFriendsEvent {

    public ReloadFriendsEvent() {
    }
}
