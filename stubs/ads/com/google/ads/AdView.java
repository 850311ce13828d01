package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the old AdMob SDK, which no registry here serves: the banner's place, a grey box of
 * the banner's size that loads nothing.
 */
public class AdView extends View {

	public AdView(Activity pActivity, AdSize pSize, String pAdUnitId) {
		super(pActivity);
		float vDensity = getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (pSize.mWidth * vDensity), (int) (pSize.mHeight * vDensity)));
		setBackgroundColor(Color.GRAY);
	}

	/**
	 * Does nothing, where the SDK's loadAd requests an ad.
	 */
	public void loadAd(AdRequest pRequest) {
	}

	public void destroy() {
	}

}
