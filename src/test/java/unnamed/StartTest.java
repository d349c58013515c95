package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.mellato.JewelTowers;

public class StartTest {
	@Test
	public void theMidletStartsAndRunsTheSplash() throws Exception {
		JewelTowers midlet = Host.start(false);
		// the constructor joined the loop and the canvas, and init made the key state and the effect pool
		assertSame(midlet.core, GameCanvas.game);
		assertNotNull(GameState.keys);
		assertNotNull(GameState.levelManager);
		Host.waitFor("the splash to run", () -> GameState.splashIndex > 0);
		assertSame(GameState.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		Host.waitFor("the loading state", () -> GameState.state == 1);
	}
}
