/*
 * Turns sound off on the options page with real key taps and checks that the music stops. It then
 * sets the option and MidiPlayer.enabled back on in memory and calls loadProgress: both going back
 * to off shows the choice was stored and is read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionTest {
	@Test
	public void theSoundOptionStopsTheMusicAndIsReadBackByLoadProgress() throws Exception {
		Host.startToMenu();
		Host.press(Host.FIRE);
		Player tune = Host.track(0);
		Host.waitFor("the menu music", () -> tune.getState() == Player.STARTED);
		Host.press(Host.FIRE);
		Host.waitFor("the options page", () -> GameState.menu.pageIndex == 3);
		Host.press(Host.RIGHT);
		Host.waitFor("sound off", () -> GameState.optionTable[0][0] == 0);
		assertFalse(MidiPlayer.enabled);
		Host.waitFor("the music to stop", () -> tune.getState() != Player.STARTED);
		Host.pause();
		GameState.optionTable[0][0] = 1;
		MidiPlayer.enabled = true;
		GameState.levelManager.loadProgress();
		assertEquals(0, GameState.optionTable[0][0]);
		assertFalse(MidiPlayer.enabled);
	}
}
