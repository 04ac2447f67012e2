/*
 * Checks what starting the activity alone must do: one Enter-BT frame to the MCU, a module request
 * for 0x6c and then 0x132, the setting screen shown, and the number stored under btPhone in system
 * settings placed in the phone field.
 */
package com.lormevex.bt.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.lormevex.bt.R;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTestBase {

	@Test
	public void startSendsEnterBtAndStatusRequestsShowsSettingTabAndStoredNumber() {
		Settings.System.putString(app.getContentResolver(), "btPhone", "10086");

		start();

		assertEquals(1, sentToMcu().size());
		assertArrayEquals(enterBtFrame(), sentToMcu().get(0));
		assertEquals(Arrays.asList(cmd(0x6c, ""), cmd(0x132, "")), sentToModule());
		View screens = activity.findViewById(R.id.tabs_context);
		// Without a positive width, the scroll check below would pass as 0 == 0 even if no screen
		// were chosen.
		assertTrue(screens.getWidth() > 0);
		// Scroll x equal to four widths means the fifth child, the setting screen, is shown at
		// start.
		assertEquals(4 * screens.getWidth(), screens.getScrollX());
		assertEquals("10086", ((TextView) activity.findViewById(R.id.input_phonenumber)).getText().toString());
	}
}
