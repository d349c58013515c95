/*
 * Drives the exit path with real key taps: FIRE leaves the first menu page and starts track 0, the
 * right soft key reaches page 4, and the left soft key there closes the MIDlet. Afterwards the
 * loop and the labels must be null and the tune no longer playing.
 */
package unnamed;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.mellato.JewelTowers;

public class ExitTest {
	@Test
	public void theExitPageClosesTheMidletThroughDestroyApp() throws Exception {
		JewelTowers midlet = Host.startToMenu();
		Host.press(Host.FIRE);
		Player tune = Host.track(0);
		Host.waitFor("the menu music", () -> tune.getState() == Player.STARTED);
		Host.press(Host.RIGHT_SOFT);
		Host.waitFor("the exit page", () -> GameState.menu.pageIndex == 4);
		Host.press(Host.LEFT_SOFT);
		Host.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNull(midlet.core);
		assertNull(GameState.labels);
		assertNotEquals(Player.STARTED, tune.getState());
	}
}
