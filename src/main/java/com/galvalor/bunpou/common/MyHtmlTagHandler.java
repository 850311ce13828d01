package com.galvalor.bunpou.common;

import android.graphics.Color;
import android.text.Annotation;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the entries' tags that Android's Html leaves to its tag handler: <red> shows its text in
 * red, and <d id="reading">, which drawfuli writes around a run of kanji, marks its text with an
 * Annotation "reading" holding the id, for LinkMovementMethodExt to show.
 */
public class MyHtmlTagHandler implements Html.TagHandler {

	/** Where each open tag's text starts; the parser hands the tags on nested. */
	private final Deque<Integer> mStarts = new ArrayDeque<Integer>();
	/** The readings of the open <d> tags. */
	private final Deque<String> mReadings = new ArrayDeque<String>();

	/**
	 * Each closing tag pops the latest start, so <red> and <d> must nest properly. Overlapping
	 * tags like <red><d></red></d> would pair the wrong starts and readings.
	 */
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

		// Html hands no attributes on, so the first tag (the parser's own <html>) puts a filter
		// in front of Html's handler that keeps the id of each <d> before Html sees it.
		if (!(xmlReader.getContentHandler() instanceof XMLFilterImpl)) {
			// The filter is installed only when the reader's handler is not already one, so later
			// tags of the same parse reuse it.
			XMLFilterImpl vFilter = new XMLFilterImpl() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
					if ("d".equalsIgnoreCase(localName)) {
						// A <d> with no id yields null here, and ArrayDeque refuses null with a
						// NullPointerException.
						mReadings.push(atts.getValue("id"));
					}
					super.startElement(uri, localName, qName, atts);
				}
			};
			vFilter.setContentHandler(xmlReader.getContentHandler());
			xmlReader.setContentHandler(vFilter);
		}

		boolean vRed = "red".equalsIgnoreCase(tag);
		if (vRed || "d".equalsIgnoreCase(tag)) {
			if (opening) {
				mStarts.push(output.length());
			} else {
				int vStart = mStarts.pop();
				// The reading is popped even for an empty tag, which keeps mReadings in step with
				// the <d> tags.
				Object vSpan = vRed ? new ForegroundColorSpan(Color.RED) : new Annotation("reading", mReadings.pop());
				// An empty tag marks nothing.
				if (vStart < output.length()) {
					// EXCLUSIVE_EXCLUSIVE keeps text appended later at either end out of the span.
					output.setSpan(vSpan, vStart, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

}
