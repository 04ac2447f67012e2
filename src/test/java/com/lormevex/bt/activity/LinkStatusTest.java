/*
 * Checks how the activity follows the Bluetooth module's link and status messages. Wparam 1101
 * carries a state word, and 5105 carries a status text whose first characters select a field. The
 * tests follow that with view enabled-states, tab backgrounds, the shown screen, text fields,
 * stored preferences and outgoing broadcasts. The dialog test also checks that the open-Bluetooth
 * prompt's OK sends command 507 and that its neutral button finishes the activity.
 */
package com.lormevex.bt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import com.lormevex.bt.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

public class LinkStatusTest extends AppTestBase {
	/**
	 * Views the tests expect enabled only while a phone is linked. Both the linked and the
	 * unlinked assertions loop over this one list.
	 */
	private static final int[] LINKED_ONLY = {R.id.tab_callog, R.id.tab_phonebook, R.id.tab_music, R.id.btn_call,
			R.id.btn_callend, R.id.btn_redial, R.id.btn_devolve, R.id.book_call};

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	@Test
	public void linkedEnablesTabsAndCallButtonsUnlinkDisablesThem() {
		start();
		module(1101, "BT_LINKED");
		for (int id : LINKED_ONLY) {
			assertTrue(enabled(id));
		}
		assertEquals(R.drawable.phone_call_linked, backgroundOf(R.id.book_call));
		assertTrue(sentActions().contains("com.lormevex.bluetooth.linked"));

		module(1101, "BT_UNLINK");
		for (int id : LINKED_ONLY) {
			assertFalse(enabled(id));
		}
		assertEquals(R.drawable.tab_calllog_diable, backgroundOf(R.id.tab_callog));
		assertEquals(R.drawable.phone_call_disable, backgroundOf(R.id.book_call));
		assertTrue(sentActions().contains("com.lormevex.bluetooth.unlink"));
	}

	@Test
	public void noShowsOpenBluetoothDialogWhoseOkOpensAndCancelFinishes() {
		start();
		module(1101, "NO");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		forgetSent();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(cmd(507, "")), sentToModule());
		// OK must leave the activity running. Only the neutral button in the second half ends it.
		assertFalse(activity.isFinishing());

		module(1101, "NO");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void callGoesToPhoneTabAndLocksSettingTabUntilTalkExitOrUnlink() {
		start();
		module(1101, "BT_LINKED");
		click(R.id.tab_setting);
		// The number arrives while the setting tab is shown, so the later assertions prove that an
		// incoming call both moves to screen 0 and keeps the number.
		module(0x44e, "10086");

		module(1101, "BT_INCOMING");
		assertEquals(0, screen());
		assertEquals(R.drawable.tab_phone_p, backgroundOf(R.id.tab_phone));
		assertFalse(enabled(R.id.tab_setting));
		assertFalse(enabled(R.id.tab_callog));
		assertEquals("10086", text(R.id.input_phonenumber));

		module(1101, "BT_TALKEXIT");
		assertEquals("", text(R.id.input_phonenumber));
		assertTrue(enabled(R.id.tab_setting));
		assertTrue(enabled(R.id.tab_callog));

		// A link lost in the middle of a call must unlock the setting tab without a BT_TALKEXIT
		// first.
		module(1101, "BT_TALKING");
		module(1101, "BT_UNLINK");
		assertTrue(enabled(R.id.tab_setting));
	}

	@Test
	public void statusTextSetsLinkStatusByItsHfpDigit() {
		start();
		// After the S, the digit sets the state: 3 enables the linked-only tabs, 6 jumps to the
		// phone screen and locks the setting tab as a call does, and 1 disables the tabs and call
		// buttons again.
		module(5105, "S30");
		assertTrue(enabled(R.id.tab_callog));
		click(R.id.tab_music);

		module(5105, "S60");
		assertEquals(0, screen());
		assertFalse(enabled(R.id.tab_setting));

		module(5105, "S10");
		assertFalse(enabled(R.id.tab_callog));
		assertFalse(enabled(R.id.btn_call));
	}

	@Test
	public void moduleTextsFillTheirFields() {
		start();
		// The MM prefix gives the device name, which is both shown and kept under "name" in the
		// btinfo preferences. MN and wparam 0x835 both fill the PIN field.
		module(5105, "MMCar kit");
		assertEquals("Car kit", text(R.id.device_name_ed));
		assertEquals("Car kit", app.getSharedPreferences("btinfo", Context.MODE_PRIVATE).getString("name", null));
		module(5105, "MN1234");
		assertEquals("1234", text(R.id.device_code_ed));
		module(0x835, "5678");
		assertEquals("5678", text(R.id.device_code_ed));

		// For IC and ID the two characters after the prefix (05 here) are dropped, so the field
		// shows 10086. Wparam 0x44e carries the number bare.
		module(5105, "IC0510086");
		assertEquals("10086", text(R.id.input_phonenumber));
		module(5105, "ID0510010");
		assertEquals("10010", text(R.id.input_phonenumber));
		module(0x44e, "95555");
		assertEquals("95555", text(R.id.input_phonenumber));

		// The digit after MF sets auto-connect and the one after it auto-answer, with 1 shown as
		// yes and 0 as no.
		module(5105, "MF10");
		assertEquals(R.drawable.bts_autoyes, backgroundOf(R.id.auto_connected_change));
		assertEquals(R.drawable.bts_autono, backgroundOf(R.id.auto_call_change));

		forgetSent();
		module(5105, "IS");
		assertEquals(Collections.singletonList(cmd(0x6c, "")), sentToModule());
	}
}
