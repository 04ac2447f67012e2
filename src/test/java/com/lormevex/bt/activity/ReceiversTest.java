/*
 * Checks the app's broadcast receivers against the MCU reports and the phone-link broadcasts, some
 * of them without starting the activity at all. Steering-wheel key reports become module commands,
 * and source reports either re-send Enter-BT or mute music. The phone-link requests are answered
 * with MCU switch frames and acknowledgement broadcasts, checked in exact order. frame builds the
 * expected MCU frames, and sentActionsBut strips the test's own broadcast from the recorded list.
 */
package com.lormevex.bt.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReceiversTest extends AppTestBase {
	private static final String KEY = "com.lormevex.device.McuReadKeyToApp";
	private static final String SOURCE = "com.lormevex.device.McuReadUartToSource";

	/** An MCU frame 5A A5 len dest cmd value... with its checksum: 0 minus every byte after 5A A5. */
	private static int[] frame(int... body) {
		int[] frame = new int[body.length + 3];
		frame[0] = 0x5A;
		frame[1] = 0xA5;
		int sum = 0;
		for (int i = 0; i < body.length; i++) {
			frame[i + 2] = body[i];
			sum += body[i];
		}
		// For frame(0x03, 0x06, 0x43) the body sums to 0x4C, so the checksum is -76.
		frame[frame.length - 1] = -sum;
		return frame;
	}

	private List<String> sentActionsBut(String own) {
		List<String> actions = sentActions();
		// List.remove(Object) removes only the first match, which is the test's own broadcast
		// because it was recorded first.
		actions.remove(own);
		return actions;
	}

	@Test
	public void steeringWheelKeysAnswerEndAndControlMusic() {
		start();
		forgetSent();
		// Six key codes lead to five commands, so one of these keys must send nothing.
		for (int key : new int[] {14, 15, 17, 20, 21, 16}) {
			mcu(KEY, 0x5A, 0xA5, 0x04, 0x01, 0x00, key, 0x00);
		}
		assertEquals(Arrays.asList(cmd(0x67, ""), cmd(0x69, ""), cmd(0x12d, ""), cmd(0x130, ""), cmd(0x12f, "")),
				sentToModule());
	}

	@Test
	public void btSourceReportSendsEnterBtAgainWithItsChecksum() {
		start();
		forgetSent();
		// Destination 0x87 with value 0x0F makes the app send the Enter-BT frame to the MCU again
		// and nothing to the module.
		mcu(SOURCE, 0x5A, 0xA5, 0x87, 0x87, 0x0F, 0x00);
		assertEquals(1, sentToMcu().size());
		assertArrayEquals(enterBtFrame(), sentToMcu().get(0));
		assertTrue(sentToModule().isEmpty());
	}

	@Test
	public void otherSourceMutesBtMusicButBtAndPhoneLinkSourcesDoNot() {
		// No start() here, so the receiver must answer without the activity. Value 0x01 mutes with
		// 0x131, while value 0x12 and destination 0x86 leave the module alone.
		mcu(SOURCE, 0x5A, 0xA5, 0x04, 0x87, 0x01, 0x00);
		assertEquals(Collections.singletonList(cmd(0x131, "")), sentToModule());
		forgetSent();
		mcu(SOURCE, 0x5A, 0xA5, 0x04, 0x87, 0x12, 0x00);
		mcu(SOURCE, 0x5A, 0xA5, 0x04, 0x86, 0x0F, 0x00);
		assertTrue(sentToModule().isEmpty());
	}

	@Test
	public void phoneLinkCheckStatusAsksStatusAndPausesPlayer() {
		send(new Intent("net.easyconn.bt.checkstatus"));
		assertEquals(Collections.singletonList(cmd(0x6c, "")), sentToModule());
		assertTrue(sentActions().contains("com.musicplayer.pause"));
	}

	@Test
	public void phoneLinkAcquireAndReleaseSwitchTheMcuAndAnswer() {
		send(new Intent("net.easyconn.a2dp.acquire"));
		// Order matters: the player is paused before the two MCU frames, and the acknowledgement
		// goes out only after both.
		assertEquals(Arrays.asList("com.musicplayer.pause", "com.lormevex.device.McuWriteUart",
				"com.lormevex.device.McuWriteUart", "net.easyconn.a2dp.acquire.ok"),
				sentActionsBut("net.easyconn.a2dp.acquire"));
		assertArrayEquals(frame(0x05, 0x06, 0x9A, 0x00, 0x01), sentToMcu().get(0));
		assertArrayEquals(frame(0x03, 0x06, 0x43), sentToMcu().get(1));

		forgetSent();
		send(new Intent("net.easyconn.a2dp.release"));
		assertEquals(Arrays.asList("com.lormevex.device.McuWriteUart", "net.easyconn.a2dp.release.ok"),
				sentActionsBut("net.easyconn.a2dp.release"));
		assertArrayEquals(frame(0x05, 0x06, 0x9A, 0x00, 0x00), sentToMcu().get(0));

		forgetSent();
		send(new Intent("net.easyconn.quit"));
		assertEquals(Collections.singletonList("com.lormevex.device.McuWriteUart"), sentActionsBut("net.easyconn.quit"));
		assertArrayEquals(frame(0x05, 0x06, 0x9A, 0x00, 0x00), sentToMcu().get(0));
	}

	@Test
	public void phoneLinkIsToldOfUnlinkWithNameAndPinAndOfLink() {
		start();
		module(5105, "MMCar kit");
		forgetSent();
		module(1101, "BT_UNLINK");
		Intent opened = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("net.easyconn.bt.opened".equals(intent.getAction())) {
				opened = intent;
			}
		}
		assertEquals("Car kit", opened.getStringExtra("name"));
		// The name comes from the earlier MM text. The PIN is 0000 even though no MN text was
		// sent.
		assertEquals("0000", opened.getStringExtra("pin"));

		module(1101, "BT_LINKED");
		assertTrue(sentActions().contains("net.easyconn.bt.connected"));
		// The same state word under wparam 1102 must not announce the connection a second time.
		module(1102, "BT_LINKED");
		assertEquals(1, Collections.frequency(sentActions(), "net.easyconn.bt.connected"));
	}

	@Test
	public void phoneLinkIsToldOfUnlinkBeforeTheAppStartsWhereWorldWritablePreferencesAreRefused() {
		// Targeting N makes the platform refuse world-readable and world-writable preference
		// files, and the unlink broadcast must still go out.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		module(1101, "BT_UNLINK");
		assertTrue(sentActions().contains("net.easyconn.bt.opened"));
	}
}
