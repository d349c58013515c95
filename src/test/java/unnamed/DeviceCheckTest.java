/*
 * Starts the MIDlet while only MIDP-1.0 is reported and checks that DeviceCheck returns 1, the
 * MIDlet closes, GameState.splashIndex stays 0 and GameState.canvas never becomes the current
 * display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.mellato.JewelTowers;

public class DeviceCheckTest {
	@Test
	public void aDeviceWithoutTheMidp2ProfileIsRefusedAndTheMidletCloses() {
		System.setProperty("microedition.profiles", "MIDP-1.0");
		JewelTowers midlet = Host.start(false);
		assertEquals(1, DeviceCheck.check(midlet));
		Host.waitFor("the MIDlet to close", () -> midlet.core == null);
		Host.sleep(2000);
		// the game thread never ran and the canvas was never shown
		assertEquals(0, GameState.splashIndex);
		assertNotSame(GameState.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
	}
}
