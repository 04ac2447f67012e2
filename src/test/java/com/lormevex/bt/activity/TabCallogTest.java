/*
 * Checks the call-log tab. Each type button asks the module for that list. Wparam 0x1005 starts a
 * list, 0x1007 adds an entry and 0x1006 closes it. A tapped row's number is what the log's call
 * button dials. The cleardata broadcast and a new search both drop the rows and the selection, and
 * the receiver for cleardata must go away with the activity.
 */
package com.lormevex.bt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevex.bt.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class TabCallogTest extends AppTestBase {

	private int iconOfRow(int position) {
		ImageView icon = (ImageView) row(R.id.callog_list, position).findViewById(R.id.callog_status);
		// The row's icon is compared by the drawable resource it was built from, which depends on
		// the list type last asked for.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void typeButtonsAskForTheirCalls() {
		startLinkedOn(R.id.tab_callog);
		click(R.id.btn_callin);
		click(R.id.btn_callout);
		click(R.id.btn_nocall);
		assertEquals(Arrays.asList(cmd(0x191, "CALLS_IN"), cmd(0x191, "CALLS_OUT"), cmd(0x191, "CALLS_MISS")),
				sentToModule());
	}

	@Test
	public void rowsFillTheListAndTheTappedRowIsCalled() {
		startLinkedOn(R.id.tab_callog);
		click(R.id.btn_nocall);
		// Entries arrive after the missed-calls button, so every row gets the missed icon. The
		// first character of each entry is dropped, so A10010 shows as 10010.
		module(0x1005, "");
		module(0x1007, "A10086");
		module(0x1007, "A10010");
		assertEquals(2, rowCount(R.id.callog_list));
		View second = row(R.id.callog_list, 1);
		assertEquals("10010", ((TextView) second.findViewById(R.id.callog_number)).getText().toString());
		assertEquals(R.drawable.calls_list_miss_icon, iconOfRow(1));

		forgetSent();
		tapRow(R.id.callog_list, 1);
		click(R.id.btn_call_calllong);
		click(R.id.btn_callend_calllong);
		assertEquals(Arrays.asList(cmd(0x67, "10010"), cmd(0x69, "")), sentToModule());
	}

	@Test
	public void entriesKeepTheirTypeIconDropTheFirstCharacterAndSkipTalkingStatus() {
		startLinkedOn(R.id.tab_callog);
		click(R.id.btn_callin);
		module(0x1007, "A10086");
		// A status word arriving as an entry is not listed, and the end message 0x1006 adds
		// nothing, leaving one row.
		module(0x1007, "BT_TALKING");
		module(0x1006, "");
		assertEquals(1, rowCount(R.id.callog_list));
		assertEquals(R.drawable.calls_list_in_icon, iconOfRow(0));

		click(R.id.btn_callout);
		// A new list start after switching type replaces the earlier rows, so only the outgoing
		// entry remains.
		module(0x1005, "");
		module(0x1007, "B95555");
		assertEquals(1, rowCount(R.id.callog_list));
		assertEquals(R.drawable.calls_list_out_icon, iconOfRow(0));
		assertEquals("95555", ((TextView) row(R.id.callog_list, 0).findViewById(R.id.callog_number)).getText().toString());
	}

	@Test
	public void clearDataOrANewSearchEmptiesTheListAndForgetsTheSelection() {
		startLinkedOn(R.id.tab_callog);
		module(0x1007, "A10086");
		tapRow(R.id.callog_list, 0);
		send(new Intent("com.lormevex.bt.cleardata"));
		assertTrue(rowCount(R.id.callog_list) == 0);
		module(0x1007, "A10010");
		// After clearing, a fresh row is not shown as selected, and the call just after must dial
		// an empty number.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(R.id.callog_list, 0).getBackground()).getColor());
		click(R.id.btn_call_calllong);

		tapRow(R.id.callog_list, 0);
		module(0x1005, "");
		module(0x1007, "A95555");
		click(R.id.btn_call_calllong);
		// Both calls send an empty number, which proves the tap before the new search was
		// forgotten too.
		assertEquals(Arrays.asList(cmd(0x67, ""), cmd(0x67, "")), sentToModule());
	}

	@Test
	public void clearDataReceiverIsReleasedWithTheActivity() {
		Robolectric.buildActivity(BluetoothActivity.class).setup().destroy();
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.lormevex.bt.cleardata")).isEmpty());
	}
}
