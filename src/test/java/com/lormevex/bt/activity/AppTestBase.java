/*
 * Base for the Robolectric tests. It starts BluetoothActivity and drives it the way its host
 * would, by broadcasting the module's and MCU's messages and by clicking, long-clicking, tapping
 * rows and swiping. Every action drains the main looper before returning, so receivers and posted
 * work have run by the time the test asserts. Outgoing traffic is read back from the broadcasts
 * the shadow application records. forgetSent clears that record, so each assertion sees only what
 * followed it.
 */
package com.lormevex.bt.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevex.bt.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as its host does and plays the part of the head unit's other programs: the Bluetooth
 * module's and the MCU's broadcasts are sent to it, and what it broadcasts back is read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * One application instance serves every broadcast, both the ones a test sends and the ones the
	 * app sends, which is why sentActions also lists the test's own.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();
	protected BluetoothActivity activity;

	protected BluetoothActivity start() {
		// setup() runs the activity through create, start, resume and visible, so views are laid
		// out and start-up broadcasts have already been sent when this returns.
		activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		return activity;
	}

	/** Starts the app, links it and opens the tab, forgetting what that sent. */
	protected void startLinkedOn(int tabId) {
		start();
		// Wparam 1101 with BT_LINKED is the link-status message that enables the tabs that need a
		// link. Clicking a tab before it arrives would hit a disabled view.
		module(1101, "BT_LINKED");
		click(tabId);
		forgetSent();
	}

	/** A message of the Bluetooth module. */
	protected void module(int wparam, String lparam) {
		Intent intent = new Intent("com.lormevex.model.btsenddata");
		intent.putExtra("btwparam", wparam);
		intent.putExtra("btlparam", lparam);
		send(intent);
	}

	/** A report of the MCU bridge. */
	protected void mcu(String action, int... data) {
		send(new Intent(action).putExtra("McuReadData", data));
	}

	/**
	 * Idling after each broadcast makes delivery synchronous for the test. Without it, receivers
	 * would run only at the next idle and assertions would see stale state.
	 */
	protected void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected void longClick(int id) {
		activity.findViewById(id).performLongClick();
		idle();
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The drawable resource that the view's background was made from. */
	protected int backgroundOf(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The tab screen that the ScrollLayout shows. */
	protected int screen() {
		View screens = activity.findViewById(R.id.tabs_context);
		// Derives the index from the scroll offset, because ScrollLayout scrolls to n*width.
		// Scroll x 3200 at width 800 gives screen 4. It divides by zero if called before layout.
		return screens.getScrollX() / screens.getWidth();
	}

	/** A finger drawn dx pixels across the tab screens. */
	protected void swipe(float dx) {
		View screens = activity.findViewById(R.id.tabs_context);
		long t = SystemClock.uptimeMillis();
		float x = screens.getWidth() / 2f, y = screens.getHeight() / 2f;
		screens.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The move carries the same dx as the release, so ScrollLayout's interception sees the
		// finger past the slop and hands the gesture, release included, to its onTouchEvent.
		screens.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		screens.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
		idle();
	}

	/** The row that the list shows at position, laid out. */
	protected View row(int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// A ListView has no child rows until it is laid out. populateItems builds them, so
		// getChildAt can return the row at that position.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	protected int rowCount(int listId) {
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}

	protected void tapRow(int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// The position is also passed as the row id, so listeners that read either get the same
		// value.
		list.performItemClick(row(listId, position), position, position);
		idle();
	}

	protected static void idle() {
		// Runs every task queued on the main looper, including broadcast deliveries and posted UI
		// updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A command to the module as sentToModule lists it. */
	protected static String cmd(int param, String value) {
		// cmd(0x67, "10010") gives "103:10010", because the hex parameter prints in decimal. A
		// missing int extra in sentToModule shows as -1.
		return param + ":" + value;
	}

	/** The commands sent to the module since the last forgetSent, oldest first. */
	protected List<String> sentToModule() {
		List<String> sent = new ArrayList<String>();
		// Reads every broadcast the app has recorded since the last clear and keeps, in send
		// order, only those on the module write action.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.lormevex.model.btwritedata".equals(intent.getAction())) {
				sent.add(cmd(intent.getIntExtra("btwparam", -1), intent.getStringExtra("btlparam")));
			}
		}
		return sent;
	}

	/** The frames sent to the MCU since the last forgetSent, oldest first. */
	protected List<int[]> sentToMcu() {
		List<int[]> sent = new ArrayList<int[]>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.lormevex.device.McuWriteUart".equals(intent.getAction())) {
				sent.add(intent.getIntArrayExtra("McuWriteData"));
			}
		}
		return sent;
	}

	/** The actions of every broadcast since the last forgetSent, the test's own included. */
	protected List<String> sentActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	protected void forgetSent() {
		shadowOf(app).clearBroadcastIntents();
	}

	/** The Enter-BT frame, with its checksum: 0 minus every byte after 5A A5. */
	protected static int[] enterBtFrame() {
		// Sums to 0x2E, so the last element is -46, kept as a negative int rather than masked to a
		// byte. ReceiversTest.frame builds its checksums the same way.
		return new int[] {0x5A, 0xA5, 0x04, 0x06, 0x0F, 0x0F, -(0x04 + 0x06 + 0x0F + 0x0F)};
	}
}
