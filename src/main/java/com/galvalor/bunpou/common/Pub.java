package com.galvalor.bunpou.common;

import com.google.ads.AdRequest;

/**
 * The AdMob banner that each list screen shows.
 */
public class Pub {

	/**
	 * The banner's ad unit id; none is set in this build, whose ad SDK is the stand-in in stubs/ads.
	 */
	public static final String KEY = "";

	/**
	 * A new request for the banner.
	 */
	public static AdRequest getAdRequest() {
		// Each call builds a fresh request, so banners share no request state.
		return new AdRequest();
	}

}
