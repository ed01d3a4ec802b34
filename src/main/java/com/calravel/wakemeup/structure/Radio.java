/*
 * A song that also carries a RadioID read from the same JSON object, plus a default flag.
 */
package com.calravel.wakemeup.structure;

import com.calravel.wakemeup.json.JSONTools;

import org.json.JSONObject;

public class Radio extends Song {
	private final int mRadioID;
	private boolean mDefault = false;
	
	public Radio(JSONObject jsonSong) {
		super(jsonSong);
		this.mRadioID 	= JSONTools.getInt(jsonSong, "RadioID");
		// The default flag always starts false; only setDefault changes it.
		this.mDefault 	= false;
	}
	
	public int getRadioId() {
		return this.mRadioID;
	}
	
	public void setDefault(boolean pIsDefault){
		this.mDefault = pIsDefault;
	}
	
	public boolean isDefault() {
		return this.mDefault;
	}

}
