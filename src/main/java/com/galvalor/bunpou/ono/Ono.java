package com.galvalor.bunpou.ono;

public class Ono implements Comparable<Ono>{
	
	private String mKey = "";
	private String mKeyFilter = "";
	private int mNumProperties = 0;	
	
	public String getKey() {
		return mKey;
	}	
	public void setKey(String pKey) {
		// A null key throws here, before mKey changes.
		setKeyFilter(pKey);
		this.mKey = pKey;
	}
	public String getKeyFilter() {
		return mKeyFilter;
	}	
	private void setKeyFilter(String pKey) {
		this.mKeyFilter = pKey.replaceAll("\uff5e", "").replaceAll("、", " ");
	}
	public int getNumProperties() {
		return mNumProperties;
	}
	public void setNumProperties(int pNumProperties) {
		this.mNumProperties = pNumProperties;
	}
	
	@Override
	public int compareTo(Ono pKey) {		
		return mKeyFilter.compareTo(pKey.getKeyFilter());
	}
}
