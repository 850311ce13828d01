package com.galvalor.bunpou.common;

import android.text.Annotation;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.bunpou.Bunpou;

/**
 * The movement method of an example: a tap on a run of kanji that MyHtmlTagHandler marked with
 * its reading shows the reading in a toast, through the application.
 */
public class LinkMovementMethodExt extends LinkMovementMethod {

	private static LinkMovementMethodExt sInstance;
	private Bunpou mApplication;

	/**
	 * There is one shared instance, and each call points it at the given application, so toasts go
	 * through whichever application asked last.
	 */
	public static LinkMovementMethodExt getInstance(Bunpou pApplication) {
		if (sInstance == null) {
			sInstance = new LinkMovementMethodExt();
		}
		sInstance.mApplication = pApplication;
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		// Only the end of a touch shows a reading. Down and move events go to LinkMovementMethod
		// unchanged.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int vOffset = widget.getOffsetForPosition(event.getX(), event.getY());
			for (Annotation vAnnotation : buffer.getSpans(vOffset, vOffset + 1, Annotation.class)) {
				if ("reading".equals(vAnnotation.getKey())) {
					Toast.makeText(mApplication, vAnnotation.getValue(), Toast.LENGTH_SHORT).show();
					// The first reading found wins, and the event is consumed so the parent class
					// does not act on it as well.
					return true;
				}
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

}
