/*
 * Turns a JSON array into an ordered list of songs and serves them by index.
 */
package com.calravel.wakemeup.structure;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist {
	private List<Song>	_songs	= new ArrayList<Song>();
	
	public Playlist(JSONArray jsonPlaylist){
		for (int index = 0; index < jsonPlaylist.length(); index++) {  
			  JSONObject oneObject = null;
			// An element that is not a JSON object is logged and skipped, so size() can be smaller
			// than the array length.
			try {
				oneObject = jsonPlaylist.getJSONObject(index);
				Song song = new Song(oneObject);
				_songs.add(song);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		Log.v(Playlist.class.getName(), "Playlist loaded with "+_songs.size());
	}
	
	public Song get(int p_indexSong){
		Song returnSong = null;
		
		// An index at or past the end gives null instead of throwing.
		if ( p_indexSong < size() )
			returnSong = _songs.get(p_indexSong);
		
		return returnSong;
	}
	
	public int size(){
		int size = 0;
		
		if ( _songs != null )
			size = _songs.size();
		
		return size;
	}
}
