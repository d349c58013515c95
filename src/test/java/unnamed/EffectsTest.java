/*
 * Each test starts from empty effect and buffer pools, spawns effects, runs updateEffects a known
 * number of times and checks slot columns: [0] nonzero while alive, [2] and [3] the placed point,
 * [4] and [5] the drawn point, [9] the label, [10] the frame or a text effect's font, [11] width
 * in the high 16 bits and height in the low. Score limits, number labels, the buffer range 23 to
 * 29 and motion types 1 to 6 are covered too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** EffectPool on the sprites and labels the program loads, while the game thread waits. */
public class EffectsTest {
	/**
	 * Flag bits for spawnEffect's second argument.
	 */
	private static final int TEXT = 1, FREE_LABEL = 2, REVERSE = 8, ONE_CYCLE = 16, COUNTED = 32;
	private static final int[][] slots = EffectPool.effectSlots;

	@BeforeClass
	public static void startTheMidlet() {
		// Runs once: the MIDlet loads its sprites and labels, and pausing keeps the game thread
		// off the pools between tests.
		Host.startToMenu();
		Host.pause();
	}

	@Before
	public void clear() {
		EffectPool.clearEffects();
		EffectPool.clearBuffers();
	}

	@Test
	public void textAndSpriteEffectsSpawnMoveAndDraw() {
		int label = EffectPool.storeBuffer(new StringBuffer("Bonus"));
		// Free buffers start at label 23.
		assertEquals(23, label);
		int text = EffectPool.spawnEffect(1, TEXT, 120, 100, 0, -2, 0, label, 0, 0);
		int sprite = EffectPool.spawnEffect(1, 0, 120, 160, 1, 0, 0, 62, 0, 0);
		assertEquals(0, text);
		assertEquals(1, sprite);
		assertEquals(2, EffectPool.effectCount);
		int width = PngLoader.measureTextWidth(GameState.sprites[86], GameState.labels[label], -1);
		assertEquals(width << 16 | 16, slots[text][11]);
		// Sprite 62 is 24 by 24 and placed at x less half its width, so 120 becomes 108.
		assertEquals(24 << 16 | 24, slots[sprite][11]);
		assertEquals(120 - 12, slots[sprite][2]);
		EffectPool.updateEffects();
		// One update moves the text by dy -2, from 100 to 98, moves the sprite by dx 1 to 109 and
		// steps its frame to 1.
		assertEquals(98, slots[text][5]);
		assertEquals(120 - 12 + 1, slots[sprite][4]);
		assertEquals(1, slots[sprite][10]);
		EffectPool.drawEffects(GameState.boardGraphics);
	}

	@Test
	public void scoreStopsAtItsLimitAndNumbersAndBuffersUseTheirLabels() {
		GameState.score = 9999990;
		// The score stops at 9999999 instead of passing it.
		EffectPool.addScore(5);
		assertEquals(9999995, GameState.score);
		EffectPool.addScore(100);
		assertEquals(9999999, GameState.score);
		EffectPool.saveProgress();
		GameState.score = 0;
		GameState.levelManager.loadProgress();
		assertEquals("the saved score reads back", 9999999, GameState.score);

		GameState.graphics = GameState.boardGraphics;
		// The fourth argument picks the label, 69 plus its value, that receives the number.
		EffectPool.drawNumber(10, 10, 7, 0, 0);
		EffectPool.drawNumber(10, 10, 42, 1, 0);
		EffectPool.drawNumber(10, 10, 123, 2, 1);
		assertEquals("7", GameState.labels[69].toString());
		assertEquals("42", GameState.labels[70].toString());
		assertEquals("123", GameState.labels[71].toString());

		// Seven buffers, 23 to 29, fill the pool; an eighth gets -1, and freeing 25 makes it the
		// first free one.
		for (int i = 23; i <= 29; i++) {
			assertEquals(i, EffectPool.storeBuffer(new StringBuffer("x")));
		}
		assertEquals(-1, EffectPool.storeBuffer(new StringBuffer("full")));
		GameState.labels[25] = null;
		assertEquals(25, EffectPool.findFreeBuffer());

		GameState.counterI = 0;
		GameState.counterJ = 7;
		assertEquals(9, GameState.levelManager.lookupValue());
		GameState.counterJ = 9;
		assertEquals(-1, GameState.levelManager.lookupValue());
	}

	@Test
	public void eachMotionTypeMovesByItsRule() {
		// 1: straight by the steps in [6] and [7]
		int e = spawn(1, 3, -2, 0);
		step(e, 3, -2);
		// 5: straight by random steps of 3 to 7 either way
		e = spawn(5, 0, 0, 0);
		int dx = slots[e][6], dy = slots[e][7];
		assertTrue(Math.abs(dx) >= 3 && Math.abs(dx) <= 7 && Math.abs(dy) >= 3 && Math.abs(dy) <= 7);
		step(e, dx, dy);
		// 2: rises 120 less 1.2 times the sine of its phase [6], which moves by [7]
		e = spawn(2, 157, 10, 0);
		step(e, 0, -2);
		assertEquals(167, slots[e][6]);
		// 3: a spiral: amplitudes and signs in [6], angle in [12] moving by [7]; it ends after a turn
		e = spawn(3, 3 << 8 | 2, 10, 157);
		step(e, 31, 0);
		assertEquals(167, slots[e][12]);
		// An angle of 620 is past a full turn, so the next update ends the spiral.
		slots[e][12] = 620;
		EffectPool.updateEffects();
		assertEquals(0, slots[e][0]);
		// 4: a curve from angle [6] and divisor [7]; [12] holds the angle's step and flag 4 swaps the axes
		e = spawn(4, 0, 10, 5 << 16 | 4);
		step(e, 10, -10);
		assertEquals(5, slots[e][6]);
		// 6: a throw from angle 79 at speed [7]; [12] holds the angle's step and flag 1 mirrors it
		e = spawn(6, 79 << 16, 3, 4 << 16 | 1);
		step(e, -83, 0);
		assertEquals(83 << 16, slots[e][6]);
	}

	@Test
	public void aDelayHoldsAnEffectBack() {
		// Delay 2 in the last argument: two updates leave the sprite at 100 - 12 = 88, and the
		// third moves it by dx 5.
		int e = EffectPool.spawnEffect(1, 0, 100, 100, 5, 0, 0, 62, 0, 2);
		EffectPool.updateEffects();
		EffectPool.updateEffects();
		assertEquals(88, slots[e][4]);
		EffectPool.updateEffects();
		assertEquals(93, slots[e][4]);
	}

	@Test
	public void oneCycleEffectsEndWhenTheirFramesWrapAndCountedOnesAfterTheirCount() {
		int forward = EffectPool.spawnEffect(1, ONE_CYCLE, 100, 100, 0, 0, 0, 62, 0, 0);
		int backward = EffectPool.spawnEffect(1, ONE_CYCLE | REVERSE, 100, 100, 0, 0, 0, 62, 0, 0);
		// The counted effect carries count 2 in the ninth argument.
		int counted = EffectPool.spawnEffect(1, COUNTED, 100, 100, 0, 0, 0, 62, 2, 0);
		// A reversed effect starts on frame 3.
		assertEquals(3, slots[backward][10]);
		for (int i = 0; i < 3; i++) {
			EffectPool.updateEffects();
		}
		// After three updates only the counted effect has ended; the fourth wraps both one-cycle
		// effects and frees them.
		assertTrue(slots[forward][0] != 0 && slots[backward][0] != 0 && slots[counted][0] == 0);
		EffectPool.updateEffects();
		assertTrue(slots[forward][0] == 0 && slots[backward][0] == 0);
		assertEquals(0, EffectPool.effectCount);
	}

	@Test
	public void anEffectLeavingItsClipIsFreedWithItsLabel() {
		int label = EffectPool.storeBuffer(new StringBuffer("Gone"));
		// dy -30 from y 10 puts the text outside its clip after one update, so the effect and,
		// with FREE_LABEL, its label are freed.
		int e = EffectPool.spawnEffect(1, TEXT | FREE_LABEL, 120, 10, 0, -30, 0, label, 0, 0);
		EffectPool.updateEffects();
		assertEquals(0, slots[e][0]);
		assertNull(GameState.labels[label]);
		assertEquals(0, EffectPool.effectCount);
	}

	@Test
	public void aTextEffectMayNameItsFontAndIsAsWideAsItsWidestLine() {
		int label = EffectPool.storeBuffer(new StringBuffer("ab\nabcd"));
		// The font, 87, goes in the high 16 bits of the label argument.
		int e = EffectPool.spawnEffect(1, TEXT, 120, 100, 0, 0, 0, 87 << 16 | label, 0, 0);
		assertEquals(87, slots[e][10]);
		assertEquals(label, slots[e][9]);
		int line = PngLoader.measureTextWidth(GameState.sprites[87], new StringBuffer("abcd"), 0);
		// Two lines of a 12 pixel font, and the width of the longer line, abcd.
		assertEquals(line << 16 | 2 * 12, slots[e][11]);
	}

	/** A sprite effect whose motion data are then set to these values. */
	private static int spawn(int type, int data6, int data7, int data12) {
		// Type 5 picks its own random steps at spawn, so its data are left as spawned.
		int e = EffectPool.spawnEffect(type, 0, 120, 200, 0, 0, 0, 62, 0, 0);
		if (type != 5) {
			slots[e][6] = data6;
			slots[e][7] = data7;
			slots[e][12] = data12;
		}
		return e;
	}

	/** One update moves the drawn point this far from where the effect stood. */
	private static void step(int e, int dx, int dy) {
		int x = slots[e][2], y = slots[e][3];
		EffectPool.updateEffects();
		assertEquals(x + dx, slots[e][4]);
		assertEquals(y + dy, slots[e][5]);
	}
}
