package com.galvalor.bunpou;

import static org.junit.Assert.assertEquals;

import android.app.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ono list's kana tabs also take katakana keys to their row.
 */
@RunWith(RobolectricTestRunner.class)
public class OnoKanaTest extends Screens {

	public OnoKanaTest() {
		// Runs for the ono part only, not once per part.
		super(ONO);
	}

	@Test
	public void waTabSkipsUToReachWa() {
		// The kanji keys come after the katakana ones, so that the list can scroll down to ワ.
		for (String vKey : new String[] { "ウキウキ", "ワクワク", "一", "二", "三", "四", "五", "六", "七", "八", "九" }) {
			seed(vKey);
		}
		ListActivity vList = launch();

		touch(vList.findViewById(R.id.wa), 0);
		// ウキウキ sorts first at position 0 but belongs to the あ row. The ワ tab must therefore land
		// on ワクワク at position 1.
		assertEquals(1, vList.getListView().getFirstVisiblePosition());
		ListScreenTest.assertTab(vList, R.id.wa);
	}

}
