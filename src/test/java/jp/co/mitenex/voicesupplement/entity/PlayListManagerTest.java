package jp.co.mitenex.voicesupplement.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.entity.Voices.Voice;

@RunWith(RobolectricTestRunner.class)
public class PlayListManagerTest {
	@Test
	public void savedPlayListsAreReadBackForTheSameVolumeInOrder() {
		PlayListManager manager = new PlayListManager(RuntimeEnvironment.getApplication(), 1);
		PlayList pl = manager.createPlayList();
		pl.setTitle("mine");
		manager.addPlayList(pl);
		manager.setVoices(0, new ArrayList<Voice>(Arrays.asList(Voice.Yuuki23, Voice.Yuuki1, Voice.Yuuki27)));
		// Removes index 1 (Yuuki1), leaving Yuuki23 then Yuuki27.
		manager.delVoice(0, 1);

		PlayListManager reread = new PlayListManager(RuntimeEnvironment.getApplication(), 1);
		assertEquals(1, reread.getPlayListArray().size());
		assertEquals("mine", reread.getPlayListArray().get(0).getTitle());
		// getVoices returns a fixed-size array. Only the first two slots are filled, and slot 2 is
		// null.
		assertArrayEquals(new String[] { Voice.Yuuki23.voiceFileName(), Voice.Yuuki27.voiceFileName() },
				Arrays.copyOf(reread.getPlayListArray().get(0).getVoices(), 2));
		assertEquals(null, reread.getPlayListArray().get(0).getVoices()[2]);
		// Each volume has its own save, so volume 2 sees none of volume 1's lists.
		assertEquals(0, new PlayListManager(RuntimeEnvironment.getApplication(), 2).getPlayListArray().size());
	}

	@Test
	public void anUnreadableSaveFileIsKeptAsideInsteadOfBeingOverwritten() throws Exception {
		// The save file of volume 1: the app path + ".pl-1".
		File saved = new File(Common.getAppPath(RuntimeEnvironment.getApplication()) + ".pl-1");
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), "not a play list".getBytes());
		PlayListManager manager = new PlayListManager(RuntimeEnvironment.getApplication(), 1);
		// An unreadable save loads as no lists rather than failing.
		assertEquals(0, manager.getPlayListArray().size());
		manager.addPlayList(manager.createPlayList());

		// The first save moves the unreadable bytes unchanged to ".bak" before writing the new
		// file.
		assertArrayEquals("not a play list".getBytes(), Files.readAllBytes(new File(saved.getPath() + ".bak").toPath()));
		assertEquals(1, new PlayListManager(RuntimeEnvironment.getApplication(), 1).getPlayListArray().size());
	}
}
