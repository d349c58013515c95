/*
 * Each test feeds key codes straight into the canvas, then calls PngLoader.update once per frame
 * and checks keyState after each call. Key state lives in PngLoader's static fields, which every
 * test resets first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key codes as the canvas receives them, and the key state PngLoader.update builds from them each frame. */
public class KeysTest {
	private static GameCanvas canvas;

	@BeforeClass
	public static void startTheMidlet() {
		Host.start(false);
		Host.waitFor("the game thread", () -> GameState.splashIndex > 0);
		// Pausing once the splash has started keeps the game thread from calling update between
		// the test's own calls, which would shift the frame counts the tests assert.
		Host.pause();
		canvas = GameState.canvas;
	}

	@Before
	public void releaseAll() {
		// These fields are static and outlive a test, so a key left down or a repeat count in
		// progress would leak into the next one.
		PngLoader.pressedMask = PngLoader.releasedMask = PngLoader.keyState = 0;
		PngLoader.lastKey = PngLoader.repeatKey = PngLoader.repeatCounter = 0;
		PngLoader.keyRepeatEnabled = false;
	}

	@Test
	public void keyCodesMapToTheirMasks() {
		// Digit keys map to 0x10 shifted left by the digit: '5' gives 0x10 << 5 = 0x200, and '9'
		// gives 0x2000. 'a' has no mask.
		int[][] codes = {{canvas.getKeyCode(Canvas.UP), 0x1}, {canvas.getKeyCode(Canvas.DOWN), 0x2},
				{canvas.getKeyCode(Canvas.LEFT), 0x4}, {canvas.getKeyCode(Canvas.RIGHT), 0x8},
				{canvas.getKeyCode(Canvas.FIRE), 0x10000}, {-6, 0x20000}, {-7, 0x40000}, {'0', 0x10},
				{'5', 0x200}, {'9', 0x2000}, {'*', 0x4000}, {'#', 0x8000}, {'a', 0}};
		for (int i = 0; i < codes.length; i++) {
			assertEquals("key " + codes[i][0], codes[i][1], GameState.keys.getKeyMask(codes[i][0]));
		}
	}

	@Test
	public void aTapInsideOneFrameCountsForThatFrameOnly() {
		int fire = canvas.getKeyCode(Canvas.FIRE);
		canvas.keyPressed(fire);
		canvas.keyReleased(fire);
		// Both events land before the first update, yet that frame still reports FIRE, and the
		// frames after it report nothing.
		assertFrames(new int[] {0x10000, 0, 0});
	}

	@Test
	public void aHeldKeyStaysDownUntilItIsReleased() {
		int down = canvas.getKeyCode(Canvas.DOWN);
		canvas.keyPressed(down);
		assertFrames(new int[] {0x2, 0x2, 0x2, 0x2});
		canvas.keyReleased(down);
		assertFrames(new int[] {0, 0});
		assertEquals(0, PngLoader.lastKey);
	}

	@Test
	public void withRepeatEnabledAHeldKeyPausesThenRepeatsButFireDoesNot() {
		PngLoader.keyRepeatEnabled = true;
		int down = canvas.getKeyCode(Canvas.DOWN);
		canvas.keyPressed(down);
		// Frame 0 reports DOWN, two frames pass with nothing, then DOWN comes back every frame
		// while the key is held.
		assertFrames(new int[] {0x2, 0, 0, 0x2, 0x2});
		canvas.keyReleased(down);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		canvas.keyPressed(fire);
		// FIRE held for five frames is reported only on the first.
		assertFrames(new int[] {0x10000, 0, 0, 0, 0});
	}

	private static void assertFrames(int[] states) {
		for (int i = 0; i < states.length; i++) {
			PngLoader.update();
			assertEquals("frame " + i, states[i], PngLoader.keyState);
		}
	}
}
