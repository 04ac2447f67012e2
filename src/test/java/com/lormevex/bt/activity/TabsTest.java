/*
 * Simulates module events, tab clicks and swipes, then checks the screen index, tab backgrounds,
 * commands sent to the module and contact rows.
 */
package com.lormevex.bt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormevex.bt.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class TabsTest extends AppTestBase {

	@Test
	public void tabButtonsShowTheirScreenAndSelectedBackground() {
		start();
		module(1101, "BT_LINKED");
		int[] tabs = {R.id.tab_phone, R.id.tab_callog, R.id.tab_phonebook, R.id.tab_music, R.id.tab_setting};
		int[] selected = {R.drawable.tab_phone_p, R.drawable.tab_calllog_p, R.drawable.tab_phone_book_p,
				R.drawable.tab_music_p, R.drawable.tab_setting_p};
		for (int i = 0; i < tabs.length; i++) {
			click(tabs[i]);
			assertEquals(i, screen());
			assertEquals(selected[i], backgroundOf(tabs[i]));
		}
		// The last tab is now selected, so earlier tabs show their unselected drawables.
		assertEquals(R.drawable.tab_phone_change, backgroundOf(R.id.tab_phone));
		assertEquals(R.drawable.tab_calllog_change, backgroundOf(R.id.tab_callog));
	}

	@Test
	public void swipeMovesBetweenScreensOnlyWhileLinked() {
		start();
		swipe(300);
		// Unlinked, the swipe is ignored and start screen 4 stays; once linked, +300 goes from 4
		// to 3.
		assertEquals(4, screen());

		module(1101, "BT_LINKED");
		swipe(300);
		assertEquals(3, screen());
		swipe(-300);
		assertEquals(4, screen());

		module(1101, "BT_UNLINK");
		swipe(300);
		assertEquals(4, screen());
	}

	@Test
	public void phonebookTabSyncsNewDeviceElseLoadsStoredContacts() {
		start();
		module(1101, "BT_LINKED");
		module(5105, "JH001122334455");
		// Clears the log so only commands from the next click are compared.
		forgetSent();
		click(R.id.tab_phonebook);
		assertEquals(Arrays.asList(cmd(6101, ""), cmd(0x1f5, "")), sentToModule());
		module(0x13ef, "0205Al10086");
		module(5105, "PC");

		module(0x13ed, "");
		forgetSent();
		click(R.id.tab_phonebook);
		// Same device id as before, so nothing is sent and the one stored contact shows.
		assertEquals(Collections.emptyList(), sentToModule());
		assertEquals(1, rowCount(R.id.contacts_list));

		module(5105, "JH66778899AABB");
		click(R.id.tab_phonebook);
		assertEquals(Arrays.asList(cmd(6101, ""), cmd(0x1f5, "")), sentToModule());
		// A new id starts a fresh sync and empties the list.
		assertEquals(0, rowCount(R.id.contacts_list));
	}

	@Test
	public void phonebookTabPressDuringSyncStartsNoOther() {
		start();
		module(1101, "BT_LINKED");
		click(R.id.tab_phonebook);
		forgetSent();
		click(R.id.tab_phonebook);
		// Pressing again while the first sync is pending sends nothing yet still shows screen 2.
		assertTrue(sentToModule().isEmpty());
		assertEquals(2, screen());
	}
}
