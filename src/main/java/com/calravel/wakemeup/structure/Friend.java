/*
 * Holds one friend entry built from a server JSON object. Callers can read its follow and
 * alarm-subscription flags and toggle the subscription and added flags.
 */
package com.calravel.wakemeup.structure;

import com.calravel.wakemeup.json.JSONTools;

import org.json.JSONObject;

public class Friend {
	
	private String mUserName;
	private String mPicture;
	private int mUserID;
	private boolean mIsSubscribe;
	private int mAlarmID;
	private boolean mIsAdd = false;
	private String mDescription;
	private boolean mIsFollowingUser = false;
	
	/**
	 * Subscribing and IsFollowing arrive as ints, and only the value 1 maps to true. mIsAdd is not
	 * read from the JSON and starts false.
	 */
	public Friend(JSONObject pJson) {
		this.mPicture = JSONTools.getString(pJson, "Picture");
		this.mUserName = JSONTools.getString(pJson, "UserName");
		this.mUserID = JSONTools.getInt(pJson, "UserID");
		this.mIsSubscribe = JSONTools.getInt(pJson, "Subscribing") == 1;
		this.mAlarmID = JSONTools.getInt(pJson, "AlarmID");
		this.mDescription = JSONTools.getString(pJson, "Description");
		this.mIsFollowingUser = JSONTools.getInt(pJson, "IsFollowing") == 1;
	}
	
	/*
	 * Si est le friend
	 * est un des followerds de l'utilisateur connecté
	 * */
	public boolean getIsFollowingUser() {
		return this.mIsFollowingUser;
	}
	
	/*
	 * Est ce que le user est un subscribe de l'alarme
	 * */
	public boolean getIsSubscribe() {
		return this.mIsSubscribe;
	}
	
	/**
	 * Changes only this local flag; nothing in this class sends it back to the server.
	 */
	public void setIsSubscribe(boolean pIsSubscribe) {
		this.mIsSubscribe = pIsSubscribe;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getPicture() {
		return mPicture;
	}

	public int getUserID() {
		return mUserID;
	}
	
	public int getAlarmID() {
		return this.mAlarmID;
	}
	
	public boolean isAdd() {
		return this.mIsAdd;
	}
	
	/**
	 * Set by callers to mark the friend as added; the value has no JSON source.
	 */
	public void setAdd(boolean pIsAdd) {
		this.mIsAdd = pIsAdd;
	}
	
	public String getDescription() {
		return this.mDescription;
	}
}
