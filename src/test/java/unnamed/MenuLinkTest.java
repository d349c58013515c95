package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MenuLinkTest {
	@Test
	public void aLinkOpensTheAboutPageWhichScrollsAndGoesBack() {
		Host.startToMenu();
		Host.press(Host.FIRE);
		Host.waitFor("the main menu", () -> GameState.menu.pageIndex == 2);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitFor("the about page", () -> GameState.menu.pageIndex == 6);
		assertTrue(GameState.labels[6].toString().endsWith("Version 1.0"));
		int[] before = text();
		Host.press(Host.DOWN);
		assertTrue("the long text scrolls", !java.util.Arrays.equals(before, text()));
		for (int i = 0; i < 30; i++) {
			Host.press(Host.DOWN);
		}
		int[] end = text();
		Host.press(Host.DOWN);
		assertArrayEquals("scrolling stops at the end", end, text());
		Host.press(Host.RIGHT_SOFT);
		Host.waitFor("the main menu", () -> GameState.menu.pageIndex == 2);
		assertEquals(2, GameState.state);
	}

	private static int[] text() {
		BufferedImage screen = Host.screen();
		return screen.getRGB(0, GameState.slotY, 240, GameState.positions[0], null, 0, 240);
	}
}
