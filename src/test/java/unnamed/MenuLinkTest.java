/*
 * Walks from the first menu page to the main menu and follows its second line to the about page.
 * It then checks real screen pixels: the text scrolls, stops at its end, and the right soft key
 * returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuLinkTest {
	@Test
	public void aLinkOpensTheAboutPageWhichScrollsAndGoesBack() throws Exception {
		Host.startToMenu();
		Host.press(Host.FIRE);
		Host.waitFor("the main menu", () -> GameState.menu.pageIndex == 2);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitFor("the about page", () -> GameState.menu.pageIndex == 6);
		assertTrue(GameState.labels[6].toString().endsWith("Version 1.0"));
		int[] before = text();
		Host.press(Host.DOWN);
		// A single DOWN must change the pixels of the text area.
		assertTrue("the long text scrolls", !java.util.Arrays.equals(before, text()));
		// Thirty more presses are taken as enough to reach the end. The next press must then leave
		// the area unchanged, and its lower half must still hold a 0xFF202020 pixel.
		for (int i = 0; i < 30; i++) {
			Host.press(Host.DOWN);
		}
		int[] end = text();
		assertTrue("the last page of text stays in view",
				java.util.Arrays.stream(end, end.length / 2, end.length).anyMatch(rgb -> rgb == 0xFF202020));
		Host.press(Host.DOWN);
		assertArrayEquals("scrolling stops at the end", end, text());
		Host.press(Host.RIGHT_SOFT);
		Host.waitFor("the main menu", () -> GameState.menu.pageIndex == 2);
		assertEquals(2, GameState.state);
	}

	/** The text area, copied on the host's event thread between two paints, so always from a whole frame. */
	private static int[] text() throws Exception {
		CompletableFuture<int[]> copy = new CompletableFuture<>();
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			BufferedImage screen = Host.screen();
			// Rows from topLimit, positions[0] rows high and 240 wide, which is the width of the
			// screen Host.start(false) sets up.
			copy.complete(screen.getRGB(0, GameState.topLimit, 240, GameState.positions[0], null, 0, 240));
		});
		return copy.get(15, TimeUnit.SECONDS);
	}
}
