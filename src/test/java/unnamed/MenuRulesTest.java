/*
 * Builds MenuScreen pages directly and runs each frame by setting keyState by hand and calling the
 * page's handleInput once, while the paused game thread stays out. Tests overwrite label 0,
 * waveCounts and option values, which the page builds read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mellato.JewelTowers;

/** The rules MenuScreen rests on, on pages built from the loaded data while the game thread waits. */
public class MenuRulesTest {
	/**
	 * The same masks KeysTest sees PngLoader.update build from key codes.
	 */
	private static final int FIRE = 0x10000, UP = 0x1, DOWN = 0x2, RIGHT = 0x8;
	private static GameLoop game;

	@BeforeClass
	public static void startTheMidlet() {
		JewelTowers midlet = Host.startToMenu();
		Host.pause();
		game = midlet.core;
	}

	@Test
	public void layoutLinesAndPaintLinesWrapToTheSameLines() {
		GameState.labels[0] = new StringBuffer("A short line\n"
				+ "Averyveryverylongwordthatcannotfitonanyline and then a sentence that wraps over a few "
				+ "lines of the box, with a final word");
		MenuScreen page = new MenuScreen(0, game);
		int lines = page.layoutLines(10000, true);
		assertTrue("the text wraps: " + lines, lines >= 5);
		AnimatedSprite.setClipRect(4, 0, 0, 240, 10000);
		int bottom = page.paintLines(GameState.boardGraphics);
		// paintLines returns the y below its last line, so the painted height divided by
		// lineHeight must give the count layoutLines found.
		assertEquals(lines, (bottom - page.contentY) / page.lineHeight);
	}

	@Test
	public void theCursorWrapsAtBothEnds() {
		MenuScreen page = new MenuScreen(2, game);
		// Page 2 has two selectable lines: DOWN from the last goes back to 0, and UP from the
		// first goes to 1.
		assertEquals(1, keys(page, DOWN));
		assertEquals(0, keys(page, DOWN));
		assertEquals(1, keys(page, UP));
		assertEquals(0, keys(page, UP));
	}

	@Test
	public void aDisabledTagAndItsLineAreSkipped() {
		GameState.labels[0] = new StringBuffer("One#A0010300X02\nTwo#A0010600V00");
		GameState.waveCounts[2] = 0;
		MenuScreen page = new MenuScreen(0, game);
		// With waveCounts[2] at 0, only one line is laid out and FIRE opens page 6. At 1, both
		// lines are laid out and FIRE on the cursor's line opens page 3.
		assertEquals(1, page.layoutLines(10000, true));
		keys(page, FIRE);
		assertEquals(6, GameState.menu.pageIndex);
		GameState.waveCounts[2] = 1;
		page = new MenuScreen(0, game);
		assertEquals(2, page.layoutLines(10000, true));
		keys(page, FIRE);
		assertEquals(3, GameState.menu.pageIndex);
	}

	@Test
	public void anOptionTheListenerRefusesIsRestored() {
		GameLoop refusing = new GameLoop() {
			public boolean handleInput(int slot, int key) {
				return false;
			}
		};
		// Option 0 is read first so the test holds whichever way it was left. A refused change
		// must keep it, and an accepted RIGHT flips it between 0 and 1.
		int choice = GameState.optionTable[0][0];
		keys(new MenuScreen(3, refusing), RIGHT);
		assertEquals(choice, GameState.optionTable[0][0]);
		keys(new MenuScreen(3, game), RIGHT);
		assertEquals(1 - choice, GameState.optionTable[0][0]);
	}

	/** One frame of the menu with these keys down; returns the cursor's place among the selectable lines. */
	private static int keys(MenuScreen page, int state) {
		PngLoader.keyState = state;
		page.handleInput();
		return page.scrollOffset;
	}
}
