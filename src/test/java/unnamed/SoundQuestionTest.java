package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundQuestionTest {
	@Test
	public void theLeftSoftKeyTurnsSoundOnAndOpensTheMainMenuWithMusic() throws Exception {
		Host.startToMenu();
		assertEquals(1, GameState.menu.pageIndex);
		Host.press(Host.LEFT_SOFT);
		Host.waitFor("the main menu", () -> GameState.menu.pageIndex == 2);
		assertEquals(1, GameState.frameTable[0][0]);
		assertTrue(MidiPlayer.enabled);
		Player tune = Host.track(0);
		Host.waitFor("the menu music", () -> tune.getState() == Player.STARTED);
	}
}
