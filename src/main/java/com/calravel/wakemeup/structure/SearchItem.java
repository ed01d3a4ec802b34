/*
 * Holds a single subscription flag for a search result, which stays false until setIsSubscribe
 * changes it.
 */
package com.calravel.wakemeup.structure;

public class SearchItem {
	private boolean	mIsSubscribe= false;
	
	public void setIsSubscribe(boolean pSubscribe) {
		this.mIsSubscribe = pSubscribe;
	}
	
	public boolean getIsSubscribe() {
		return this.mIsSubscribe;
	}
}
