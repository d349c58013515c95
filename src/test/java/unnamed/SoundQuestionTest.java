/*
 * From the first menu page, the left soft key turns sound on and opens the main menu with track 0
 * playing. The test then shows another Displayable and expects the tune to leave STARTED, and
 * expects it to start again once the canvas is current.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import com.mellato.JewelTowers;

public class SoundQuestionTest {
	@Test
	public void theLeftSoftKeyTurnsSoundOnAndOpensTheMainMenuWithMusicThatPausesWhileHidden() throws Exception {
		JewelTowers midlet = Host.startToMenu();
		assertEquals(1, GameState.menu.pageIndex);
		Host.press(Host.LEFT_SOFT);
		Host.waitFor("the main menu", () -> GameState.menu.pageIndex == 2);
		assertEquals(1, GameState.optionTable[0][0]);
		assertTrue(MidiPlayer.enabled);
		Player tune = Host.track(0);
		Host.waitFor("the menu music", () -> tune.getState() == Player.STARTED);
		Display display = Display.getDisplay(midlet);
		display.setCurrent(new Form("away"));
		Host.waitFor("the music to pause", () -> tune.getState() != Player.STARTED);
		display.setCurrent(GameState.canvas);
		Host.waitFor("the music to resume", () -> tune.getState() == Player.STARTED);
	}
}
