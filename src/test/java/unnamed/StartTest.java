/*
 * Starts the MIDlet and follows it from construction through the splash to menu page 1. It checks
 * the objects made on the way, that the canvas is shown once the splash runs, and that the JT
 * record store holds 31 records by then.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.mellato.JewelTowers;

public class StartTest {
	@Test
	public void theMidletStartsThroughTheSplashToTheFirstMenuPage() throws Exception {
		JewelTowers midlet = Host.start(false);
		// the constructor joined the loop and the canvas, and init made the key state and the effect pool
		assertSame(midlet.core, GameCanvas.game);
		assertNotNull(GameState.keys);
		assertNotNull(GameState.levelManager);
		Host.waitFor("the splash to run", () -> GameState.splashIndex > 0);
		assertSame(GameState.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		Host.waitFor("the first menu page", () -> GameState.state == 2);
		assertEquals(1, GameState.menu.pageIndex);
		// Opening with createIfNecessary false throws if the store does not exist, so this also
		// checks that it was created.
		assertEquals(31, RecordStore.openRecordStore("JT", false).getNumRecords());
	}
}
