/*
 * Builds a message from a JSON object, pulling out its song, optional record, author picture, like
 * state and load time. Afterwards callers can change the selection and like flags.
 */
package com.calravel.wakemeup.structure;

import com.calravel.wakemeup.json.JSONTools;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	private Record			_record 			= null;
	private String 			_authorPicture;
	private boolean			mIsSelected;
	private boolean			mLike				= false;
	private Date			_loadDate;
	private int 			mMessageID;
	private Song			_song;
	
	public Message(JSONObject p_jsonMessage) {
		this._authorPicture = JSONTools.getString(p_jsonMessage, "AuthorPicture");
		this._loadDate 		= loadDate(p_jsonMessage);
		this._song			= new Song(JSONTools.getJSONObject(p_jsonMessage, "Song"));
		this.mMessageID 	= JSONTools.getInt(p_jsonMessage, "id");
		// Any non-zero IsLiked value counts as liked.
		this.mLike			= JSONTools.getInt(p_jsonMessage, "IsLiked") == 0 ? false : true;
		
		// The record is built only when the Record entry is an object and its string form is not
		// the text null. Otherwise _record stays null and getRecord returns null.
		if(JSONTools.getJSONObject(p_jsonMessage, "Record") != null && !JSONTools.getString(p_jsonMessage, "Record").equals("null")) {
			this._record = new Record(JSONTools.getJSONObject(p_jsonMessage, "Record"));
		}
	}
	
	/**
	 * Reads LoadDate as seconds and turns it into milliseconds, so 1000 becomes a Date at
	 * 1,000,000 ms. A missing key or an unreadable value leaves the result null.
	 */
	private Date loadDate(JSONObject messageObject){
		Date returnValue = null;
		
		try {
			if(messageObject != null && messageObject.has("LoadDate")) {
				Long longLoadDate = messageObject.getLong("LoadDate");
				returnValue = new Date(longLoadDate * 1000);
			}
		} catch (JSONException e) {
		}

		return returnValue;
	}
	
	public Date getLoadDate() {
		return this._loadDate;
	}
	
	public String getAuthorPictureURI() {
		return this._authorPicture;
	}
	
	public Record getRecord() {
		return this._record;
	}
	
	public Song getSong() {
		return _song;
	}
	
	public void isSelected(boolean pSelected) {
		this.mIsSelected = pSelected;
	}
	
	public boolean isSelected() {
		return this.mIsSelected;
	}
	
	public boolean isLike() {
		return this.mLike;
	}
	
	public void setLike(boolean pIsLike) {
		this.mLike = pIsLike;
	}

}
