package com.google.ads;

/**
 * Stand-in for the old AdMob SDK, which no registry here serves: the size of a banner, in dp.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int mWidth;
	final int mHeight;

	private AdSize(int pWidth, int pHeight) {
		mWidth = pWidth;
		mHeight = pHeight;
	}

}
