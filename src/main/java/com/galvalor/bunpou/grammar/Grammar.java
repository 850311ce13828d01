/*
 * Holds one grammar key together with a filtered copy used for sorting, so that entries are
 * ordered by that filtered text.
 */
package com.galvalor.bunpou.grammar;

public class Grammar implements Comparable<Grammar>  {

	private String mKey;
	private String mKeyFilter;
	private int mNumProperties;
	
	public Grammar(){
		mKey = "";
		mKeyFilter = "";
		mNumProperties= 0;
	}
	
	public String getKey() {
		return mKey;
	}


	/**
	 * The filter is set first, so a null key throws before mKey changes.
	 */
	public void setKey(String pKey) {
		this.setKeyFilter(pKey);
		this.mKey = pKey;
	}


	public String getKeyFilter() {
		return mKeyFilter;
	}


	private void setKeyFilter(String pKey) {
		this.mKeyFilter = pKey.replaceAll("\uff5e", "").replaceAll("\u3001", " "); // Remove the wave dash, turn the ideographic comma into a space
	}


	public int getNumProperties() {
		return mNumProperties;
	}


	public void setNumProperties(int pNumProperties) {
		this.mNumProperties = pNumProperties;
	}


	@Override
	public int compareTo(Grammar pKey) {
		// Keys that differ only by removed marks compare as equal.
		return mKeyFilter.compareTo(pKey.getKeyFilter());
	}
	

	
}
