package com.lormevex.bt.activity;

import static org.junit.Assert.assertEquals;

import com.lormevex.bt.R;

import org.junit.Test;

import java.util.Arrays;

/**
 * Checks the music tab: the 5104 status text is kept verbatim in TabMusic.musicStatus, and the
 * four transport buttons each send their own module command.
 */
public class TabMusicTest extends AppTestBase {

	@Test
	public void buttonsSendTheirCommandsAndStatusIsRecorded() {
		startLinkedOn(R.id.tab_music);
		module(5104, "MA");
		assertEquals("MA", ((TabMusic) activity.findViewById(R.id.musiclayout)).musicStatus);

		click(R.id.music_pre);
		click(R.id.music_stop);
		click(R.id.music_play);
		click(R.id.music_next);
		// Order follows the clicks: previous 0x12f, stop 0x12e, play 0x12d, next 0x130.
		assertEquals(Arrays.asList(cmd(0x12f, ""), cmd(0x12e, ""), cmd(0x12d, ""), cmd(0x130, "")), sentToModule());
	}
}
