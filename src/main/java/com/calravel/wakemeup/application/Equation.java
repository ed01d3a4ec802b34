package com.calravel.wakemeup.application;

import com.calravel.wakemeup.structure.Friend;
import com.calravel.wakemeup.structure.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The equation to create the alarm. (Build the bricks (friends and music))
 * 
 */
public class Equation {

	/**
	 * Starts empty, but setFriends can replace it with null. getFriends then returns null until
	 * addFriend or setFriend rebuilds it.
	 */
	private List<Friend> mFriends = new ArrayList<>();
	private Song _songItem;
	private String _recordPath = null;

	private float _recordProgression;
	private int _recordDuration;

	/**
	 * A new Equation starts with the all-selected flag on. The flag is kept apart from mFriends.
	 */
	private boolean mSelectAll = true;

	// ////////////////////////////////////////////////////////////////////////
	// /////////////////////////// CONSTRUCTORS /////////////////////////////
	// ////////////////////////////////////////////////////////////////////////

	public Equation() {
		mSelectAll = true;
	}

	// ////////////////////////////////////////////////////////////////////////
	// /////////////////////////// ACCESSORS ////////////////////////////
	// ////////////////////////////////////////////////////////////////////////
	public float getRecordProgression() {
		return _recordProgression;
	}

	public void setRecordProgression(float _recordProgression) {
		this._recordProgression = _recordProgression;
	}

	public int getRecordDuration() {
		return _recordDuration;
	}

	public void setRecordDuration(int p_recordDuration) {
		this._recordDuration = p_recordDuration;
	}

	/**
	 * Set the alarm owner, replacing the current friends.
	 * 
	 * @param p_friend
	 *            Who own the alarm.
	 */
	public void setFriend(Friend p_friend) {
		// Builds a fresh list, so a list handed in earlier through setFriends is not changed.
		mFriends = new ArrayList<>();
		mFriends.add(p_friend);
	}

	/**
	 * Set the alarm owners.
	 * 
	 * @param p_friends
	 *            Who own the alarm.
	 */
	public void setFriends(List<Friend> p_friends) {
		// Keeps the caller's list itself. Later addFriend calls change that list, and the caller's
		// own changes show here too.
		mFriends = p_friends;
	}

	/**
	 * Get the friends of the alarm.
	 * 
	 * @return List of friends of the alarm.
	 */
	public List<Friend> getFriends() {
		return mFriends;
	}

	/**
	 * Set the record path.
	 * 
	 * @param p_recordPath
	 *            The record path.
	 */
	public void setRecord(String p_recordPath) {
		this._recordPath = p_recordPath;
	}

	/**
	 * Get the record path.
	 * 
	 * @return The record path.
	 */
	public String getRecordPath() {
		return _recordPath;
	}

	/**
	 * Store the selected song.
	 * 
	 * @param p_songItem
	 *            The selected song.
	 */
	public void setSong(Song p_songItem) {
		this._songItem = p_songItem;
	}

	/**
	 * Get the selected song.
	 * 
	 * @return The selected song.
	 */
	public Song getSong() {
		return _songItem;
	}

	/**
	 * Toggle a friend in the friend list of the alarm: add it if absent, remove it if already present.
	 * 
	 * @param item
	 *            The Friend chosen for the alarm.
	 */
	public void addFriend(Friend item) {
		// A null item is ignored. A repeated item is removed, not duplicated: [A] plus B gives [A,
		// B], and B again gives [A]. contains and remove compare with Friend.equals.
		if (mFriends == null)
			mFriends = new ArrayList<Friend>();

		// Toggle the friend
		if (item != null && !mFriends.contains(item))
			mFriends.add(item);
		else if (item != null)
			mFriends.remove(item);
	}

	/**
	 * Only sets the flag. The friend list is left as it is.
	 */
	public void selectAll(boolean pState) {
		mSelectAll = pState;
	}

	public void selectAll() {
		mSelectAll = true;
	}

	public boolean allSelected() {
		return mSelectAll;
	}

}
