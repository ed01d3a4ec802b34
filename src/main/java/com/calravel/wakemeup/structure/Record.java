package com.calravel.wakemeup.structure;

import org.json.JSONObject;

/**
 *  Cette classe dérive de {@code Song} et permet de stocker les informations d'un enregistrement audio.
 *  */
public class Record extends Song {
	
	/**
	 * Reads exactly the same JSON fields as Song.
	 */
	public Record(JSONObject p_json) {
		super(p_json);
	}
}
