/*
 * Reads a playable track from a JSON object: title, artist, cover, author, stream URL, source code
 * and ids. Radio and Record pass their own JSON object to this constructor and then add their own
 * fields.
 */
package com.calravel.wakemeup.structure;

import com.calravel.wakemeup.json.JSONTools;

import org.json.JSONObject;

public class Song {
	/**
	 * Compare this with getSource() to tell a radio source from the other sources.
	 */
	public static final int SOURCE_RADIO = 6;
	
	/**
	 * Not filled from the JSON; it stays 0 until setBackgroundID is called.
	 */
	private int 		_background;
	
	private String		_name;
	private String		_artistName;
	private String		_cover;
	private String 		_authorPicture;
	private String 		_authorName;
	private int 		_messageID;
	private String 		_streamURL;
	private int 		_source;
	private int 		mID;
	
	public Song(JSONObject jsonSong){
		this._name 			= JSONTools.getString(jsonSong, "Name");
		this._artistName 	= JSONTools.getString(jsonSong, "ArtistName");
		this._authorName 	= JSONTools.getString(jsonSong, "AuthorName");
		this._messageID 	= JSONTools.getInt(jsonSong, "MessageID");
		this._streamURL 	= JSONTools.getString(jsonSong, "StreamURL");
		this._source 		= JSONTools.getInt(jsonSong, "Source");
		this._authorPicture = JSONTools.getString(jsonSong, "AuthorPicture");
		this._cover 		= JSONTools.getString(jsonSong, "Cover");
		// The song's own id comes from the id key, which is separate from MessageID.
		this.mID 			= JSONTools.getInt(jsonSong, "id");
	}
	
	public int getID() {
		return this.mID;
	}
	
	public void setBackgroundID(int p_background){
		_background = p_background;
	}
	
	public int getBackgroundID(){
		return _background;
	}
	
	public String getName(){
		return this._name;
	}
	
	public String getArtistName(){
		return this._artistName;
	}
	
	public String getCover(){
		return this._cover;
	}
	
	public String getAuthorPicture(){
		return this._authorPicture;
	}
	
	public String getAuthorName() {
		return _authorName;
	}
	
	public int getMessageID() {
		return _messageID;
	}
	
	public String getStreamURL() {
		return _streamURL;
	}
	
	public int getSource() {
		return _source;
	}
}
