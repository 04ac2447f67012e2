/*
 * Checks the dial pad. Keys build the number, long-pressing key 11 adds +, back deletes one
 * character and long-pressing it clears, and the number stops at 19 characters. Call dials the
 * number, or answers with an empty one while a call is incoming, and otherwise refuses an empty
 * number with a toast. The connect button's commands depend on the link state. While talking, each
 * key also sends its digit.
 */
package com.lormevex.bt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormevex.bt.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class TabPhoneTest extends AppTestBase {

	@Test
	public void keysBuildTheNumberThatCallDials() {
		startLinkedOn(R.id.tab_phone);
		int[] keys = {R.id.code_1, R.id.code_2, R.id.code_3, R.id.code_4, R.id.code_5, R.id.code_6, R.id.code_7,
				R.id.code_8, R.id.code_9, R.id.code_10, R.id.code_11, R.id.code_12};
		for (int key : keys) {
			click(key);
		}
		longClick(R.id.code_11);
		// code_10 to code_12 give *, 0 and #, and the long press on code_11 appends +.
		assertEquals("123456789*0#+", text(R.id.input_phonenumber));
		click(R.id.btn_back);
		assertEquals("123456789*0#", text(R.id.input_phonenumber));
		assertTrue(sentToModule().isEmpty());

		click(R.id.btn_call);
		assertEquals(Collections.singletonList(cmd(0x67, "123456789*0#")), sentToModule());

		longClick(R.id.btn_back);
		assertEquals("", text(R.id.input_phonenumber));
	}

	@Test
	public void numberStopsGrowingAtNineteenCharacters() {
		startLinkedOn(R.id.tab_phone);
		for (int i = 0; i < 25; i++) {
			click(R.id.code_8);
		}
		// Twenty-five presses leave 19 characters, so extra keys are ignored rather than shifting
		// out old digits.
		assertEquals(19, text(R.id.input_phonenumber).length());
	}

	@Test
	public void emptyNumberIsRefusedWithToastUnlessCallIsIncoming() {
		startLinkedOn(R.id.tab_phone);
		click(R.id.btn_call);
		assertEquals(app.getString(R.string.call_error_info), ShadowToast.getTextOfLatestToast());
		assertTrue(sentToModule().isEmpty());

		module(1101, "BT_INCOMING");
		ShadowToast.reset();
		forgetSent();
		click(R.id.btn_call);
		assertEquals(Collections.singletonList(cmd(0x67, "")), sentToModule());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void endRedialAndTransferSendTheirCommands() {
		startLinkedOn(R.id.tab_phone);
		click(R.id.btn_callend);
		click(R.id.btn_redial);
		click(R.id.btn_devolve);
		assertEquals(Arrays.asList(cmd(0x69, ""), cmd(0x6a, ""), cmd(0x6b, "")), sentToModule());
	}

	@Test
	public void connectButtonConnectsWhileUnlinkedAndDisconnectsOtherwise() {
		start();
		module(1101, "BT_UNLINK");
		forgetSent();
		click(R.id.btn_break);
		// While unlinked the button sends 6108 twice and then 0x66. While linked it sends 6108,
		// 6109 and then 0x65.
		assertEquals(Arrays.asList(cmd(6108, ""), cmd(6108, ""), cmd(0x66, "")), sentToModule());

		module(1101, "BT_LINKED");
		forgetSent();
		click(R.id.btn_break);
		assertEquals(Arrays.asList(cmd(6108, ""), cmd(6109, ""), cmd(0x65, "")), sentToModule());
	}

	@Test
	public void keysWhileTalkingAlsoSendDtmfButLongPressPlusDoesNot() {
		startLinkedOn(R.id.tab_phone);
		module(1101, "BT_TALKING");
		forgetSent();
		click(R.id.code_5);
		longClick(R.id.code_11);
		// Only the short press sends a digit (0x68 with 5). The + from the long press goes to the
		// field but not to the module.
		assertEquals(Collections.singletonList(cmd(0x68, "5")), sentToModule());
		assertEquals("5+", text(R.id.input_phonenumber));
	}
}
