/*
 * Checks the settings tab's device list and options. Paired (6102) and search (6103) records fill
 * the list, one row per address. Taps, long taps and the delete button open confirm dialogs whose
 * OK sends a pair, OBD-pair or remove command carrying the address or the record's index. The
 * tests also cover the name and PIN fields, the two auto switches, and the reset, which clears the
 * lists and holds a progress dialog until 6107 arrives.
 */
package com.lormevex.bt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevex.bt.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

public class TabSettingTest extends AppTestBase {
	private static final String PHONE = "001122334455";
	private static final String TABLET = "66778899AABB";

	/** Presses OK on the dialog just shown, after checking that it is the one titled titleId. */
	private void confirm(int titleId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(titleId), shadowOf(dialog).getTitle().toString());
		// Pressing BUTTON_NEGATIVE means the dialogs are expected to place their confirming action
		// on that button.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	private String rowName(int position) {
		return ((TextView) row(R.id.lv_devices, position).findViewById(R.id.tv_name)).getText().toString();
	}

	private int rowVisibility(int position, int id) {
		return row(R.id.lv_devices, position).findViewById(id).getVisibility();
	}

	private void pairedList(String... records) {
		start();
		// The device-list button clears the list and asks for paired devices, so the records after
		// it are the whole list.
		click(R.id.btn_device_list);
		for (String record : records) {
			module(6102, record);
		}
		forgetSent();
	}

	@Test
	public void deviceListButtonEndsSearchClearsAndAsksForPairedDevices() {
		start();
		module(6103, "IX" + PHONE + "Phone");
		forgetSent();
		click(R.id.btn_device_list);
		assertEquals(Arrays.asList(cmd(6101, ""), cmd(6102, "")), sentToModule());
		assertEquals(0, rowCount(R.id.lv_devices));
	}

	@Test
	public void searchButtonStopsMusicAndSearchesThenEndsTheSearch() {
		pairedList();
		click(R.id.btn_search);
		assertEquals(Arrays.asList(cmd(0x12e, ""), cmd(6100, "")), sentToModule());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.probar).getVisibility());
		module(6103, "IX" + PHONE + "Phone");
		assertEquals(1, rowCount(R.id.lv_devices));
		module(6106, "");
		assertEquals(View.GONE, activity.findViewById(R.id.probar).getVisibility());

		forgetSent();
		click(R.id.btn_search);
		// Once 6106 has ended the search, a second press sends only 6101 and starts no new search.
		assertEquals(Collections.singletonList(cmd(6101, "")), sentToModule());
	}

	@Test
	public void recordsAreListedByAddressOnceWithTheAddressWhenNameless() {
		// Seven records give four rows. IX and JI records both list, and a later record for a
		// known address neither adds nor renames, so the row stays Phone rather than Other. A
		// record with no name shows its address. JI4 and JI5 add Car and 112233445566.
		pairedList("IX" + PHONE + "Phone", "IX" + TABLET, "JI2" + PHONE + "Other", "JI3" + TABLET + "Tablet",
				"JI4AABBCCDDEEFFCar", "JI5112233445566", "XX" + PHONE);
		assertEquals(4, rowCount(R.id.lv_devices));
		assertEquals("Phone", rowName(0));
		assertEquals(TABLET, rowName(1));
		assertEquals("Car", rowName(2));
		assertEquals("112233445566", rowName(3));
	}

	@Test
	public void connectedDeviceIsBoldBlueAndHasNoDeleteButton() {
		pairedList("JI1" + PHONE + "Phone", "JI2" + TABLET + "Tablet");
		module(5105, "JH" + PHONE);
		TextView connected = (TextView) row(R.id.lv_devices, 0).findViewById(R.id.tv_name);
		// The connected row is drawn bold in ARGB 255, 0, 153, 204 with its delete button hidden,
		// and the others stay white.
		assertEquals(Color.argb(255, 0, 153, 204), connected.getCurrentTextColor());
		assertEquals(Typeface.BOLD, connected.getTypeface().getStyle());
		assertEquals(View.INVISIBLE, rowVisibility(0, R.id.btn_delete));
		assertEquals(Color.WHITE, ((TextView) row(R.id.lv_devices, 1).findViewById(R.id.tv_name)).getCurrentTextColor());
		assertEquals(View.VISIBLE, rowVisibility(1, R.id.btn_delete));
	}

	@Test
	public void tappedDeviceIsPairedAndMarkedConnectingUntilLinked() {
		pairedList("JI1" + PHONE + "Phone");
		tapRow(R.id.lv_devices, 0);
		confirm(R.string.pair);
		assertEquals(Collections.singletonList(cmd(6103, PHONE)), sentToModule());
		assertEquals(View.VISIBLE, rowVisibility(0, R.id.connecting));

		module(1101, "BT_LINKED");
		assertEquals(View.GONE, rowVisibility(0, R.id.connecting));
	}

	@Test
	public void tappedConnectedDeviceIsOfferedForRemoval() {
		pairedList("JI1" + PHONE + "Phone", "JI2" + TABLET + "Tablet");
		module(5105, "JH" + TABLET);
		tapRow(R.id.lv_devices, 1);
		confirm(R.string.bluetooth_disconnect_title);
		// The index sent is the digit after JI, 2, not the row position 1.
		assertEquals(Collections.singletonList(cmd(6104, "2")), sentToModule());
		assertEquals(1, rowCount(R.id.lv_devices));
	}

	@Test
	public void longTapIsHandledAndPairsAsObd() {
		pairedList("JI1" + PHONE + "Phone");
		ListView list = (ListView) activity.findViewById(R.id.lv_devices);
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(R.id.lv_devices, 0), 0, 0));
		confirm(R.string.obd_pair);
		assertEquals(Collections.singletonList(cmd(6105, PHONE)), sentToModule());
	}

	@Test
	public void deleteButtonRemovesTheRecordByItsIndex() {
		pairedList("JI3" + PHONE + "Phone", "JI5" + TABLET + "Tablet");
		row(R.id.lv_devices, 1).findViewById(R.id.btn_delete).performClick();
		confirm(R.string.bluetooth_disconnect_title);
		// The second row was listed from JI5, so 5 is sent. The row is dropped right away, without
		// waiting for the module.
		assertEquals(Collections.singletonList(cmd(6104, "5")), sentToModule());
		assertEquals(1, rowCount(R.id.lv_devices));
		assertEquals("Phone", rowName(0));
	}

	@Test
	public void doneSendsNameAndPinOnlyWhenBothAreFilled() {
		pairedList();
		((EditText) activity.findViewById(R.id.device_name_ed)).setText("Car kit");
		((EditText) activity.findViewById(R.id.device_code_ed)).setText("");
		click(R.id.setting_done);
		// With the PIN empty, nothing is sent, not even the name.
		assertTrue(sentToModule().isEmpty());

		((EditText) activity.findViewById(R.id.device_code_ed)).setText("1234");
		click(R.id.setting_done);
		assertEquals(Arrays.asList(cmd(0xc8, "Car kit"), cmd(0xc9, "1234")), sentToModule());
	}

	@Test
	public void autoButtonsSendTheirCommandAndShowTheFlippedState() {
		start();
		module(5105, "MF01");
		// MF01 shows auto-connect off and auto-answer on. Each click sends its command and shows
		// the state flipped.
		assertEquals(R.drawable.bts_autono, backgroundOf(R.id.auto_connected_change));
		assertEquals(R.drawable.bts_autoyes, backgroundOf(R.id.auto_call_change));
		forgetSent();

		click(R.id.auto_connected_change);
		click(R.id.auto_call_change);
		assertEquals(Arrays.asList(cmd(0xcd, ""), cmd(0xcb, "")), sentToModule());
		assertEquals(R.drawable.bts_autoyes, backgroundOf(R.id.auto_connected_change));
		assertEquals(R.drawable.bts_autono, backgroundOf(R.id.auto_call_change));
	}

	@Test
	public void resetClearsEverythingAndWaitsForTheModule() {
		pairedList("JI1" + PHONE + "Phone");
		module(0x1007, "A10086");
		click(R.id.bt_initialize);
		confirm(R.string.init_warn);
		// The reset sends 6101, 0x65 and 0x1f7 in that order and broadcasts cleardata, which also
		// empties the call log.
		assertEquals(Arrays.asList(cmd(6101, ""), cmd(0x65, ""), cmd(0x1f7, "")), sentToModule());
		assertTrue(sentActions().contains("com.lormevex.bt.cleardata"));
		assertEquals(0, rowCount(R.id.lv_devices));
		assertEquals(0, rowCount(R.id.callog_list));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// The progress dialog stays up until the module answers with 6107.
		module(6107, "");
		assertFalse(progress.isShowing());
	}
}
