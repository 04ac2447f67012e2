/*
 * Checks the phone-book tab. Sync asks the module for the book and shows the loading indicator,
 * records fill the contact list, and the PC status hides the indicator and stores the book in the
 * btinfo preferences as name_number entries. Calling works only with a tapped contact and forgets
 * it after a new sync. linked() sends PC first, so each test starts with no sync pending.
 */
package com.lormevex.bt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevex.bt.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class TabPhoneBookTest extends AppTestBase {

	private void linked() {
		startLinkedOn(R.id.tab_phonebook);
		module(5105, "PC");
		forgetSent();
	}

	private String rowText(int position, int id) {
		return ((TextView) row(R.id.contacts_list, position).findViewById(id)).getText().toString();
	}

	@Test
	public void syncAsksForTheBookAndStoresItsRecordsWhenDone() {
		linked();
		click(R.id.book_sync);
		// 6101 comes before the book request 0x1f5, the same first command that the device-list
		// and reset buttons send.
		assertEquals(Arrays.asList(cmd(6101, ""), cmd(0x1f5, "")), sentToModule());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadding_contacts).getVisibility());

		module(0x13ed, "");
		// The two-digit fields give the name's length (02 for Al, 06 for 张三) and how many number
		// digits are kept (05), so 13800138000 is listed as 13800.
		module(0x13ef, "0205Al10086");
		module(0x13ef, "0605张三13800138000");
		module(0x13ee, "");
		assertEquals(2, rowCount(R.id.contacts_list));
		assertEquals("张三", rowText(1, R.id.contact_name));
		assertEquals("13800", rowText(1, R.id.contact_phonenumber));

		module(5105, "PC");
		assertEquals(View.GONE, activity.findViewById(R.id.loadding_contacts).getVisibility());
		// Entries are stored as name_number, with the number as cut, in a set, so their order is
		// not checked.
		assertEquals(new HashSet<String>(Arrays.asList("Al_10086", "张三_13800")),
				app.getSharedPreferences("btinfo", Context.MODE_PRIVATE).getStringSet("contacts", null));
	}

	@Test
	public void tappedContactIsCalledAndNoneSelectedSendsNothing() {
		linked();
		module(0x13ef, "0205Al10086");
		click(R.id.book_call);
		assertTrue(sentToModule().isEmpty());

		tapRow(R.id.contacts_list, 0);
		click(R.id.book_call);
		click(R.id.book_callend);
		assertEquals(Arrays.asList(cmd(0x67, "10086"), cmd(0x69, "")), sentToModule());

		click(R.id.book_sync);
		module(0x13ef, "0205Bo10010");
		forgetSent();
		click(R.id.book_call);
		assertTrue(sentToModule().isEmpty());
	}

	@Test
	public void storedContactsWithoutANameAreNotReloaded() {
		linked();
		// JH with an address marks that device as connected, so the contacts stored afterwards are
		// kept for it.
		module(5105, "JH001122334455");
		click(R.id.tab_phonebook);
		module(0x13ef, "0205Al10086");
		// This record's name is only blanks, and the reload below must drop it.
		module(0x13ef, "0205  10010");
		module(5105, "PC");
		forgetSent();

		click(R.id.tab_phonebook);
		// Reopening the tab for the same device sends no request and lists only the stored contact
		// that has a name.
		assertEquals(Collections.emptyList(), sentToModule());
		assertEquals(1, rowCount(R.id.contacts_list));
		assertEquals("Al", rowText(0, R.id.contact_name));
	}
}
