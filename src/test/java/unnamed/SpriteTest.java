package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** AnimatedSprite's drawing rules, on sprites of plain blocks, while the game thread waits. */
public class SpriteTest {
	private static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, BLUE = 0xFF0000FF;

	@BeforeClass
	public static void startTheMidlet() {
		Host.startToMenu();
		Host.pause();
	}

	@Test
	public void aSubSpriteFollowsTheFrameThatIsDrawnNotTheCurrentOne() {
		// the part: three 4x4 frames, only the third one blue
		AnimatedSprite part = sprite(block(12, 8, BLUE), 3, new AnimatedSprite[3], new int[3][6]);
		// the base: two red frames; frame 1 draws the part's frame 2 ten pixels to the right and hides itself
		AnimatedSprite base = sprite(block(8, 0, RED), 2, new AnimatedSprite[] {null, part},
				new int[][] {{0, 0, 0, 0, 0, -1}, {0, 0, 1, 10, 0, 2}});
		Image screen = Image.createImage(20, 4);
		base.drawFrameAt(screen.getGraphics(), 0, 0, 1, 0);
		assertEquals("frame 1 hides the base", WHITE, Host.pixel(screen, 0, 0));
		assertEquals("the part's frame 2", BLUE, Host.pixel(screen, 10, 0));
		screen = Image.createImage(20, 4);
		base.drawFrameFlipped(screen.getGraphics(), 0, 0, 1, 0, 0);
		assertEquals("the part's frame 2, flipped draw", BLUE, Host.pixel(screen, 10, 0));
	}

	@Test
	public void pixelsCutAtTheClipsLeftAndTopEdgesStayInPlace() {
		// 8x8 pixels whose colour holds their column and row
		int[] rgb = new int[64];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = 0xFF000000 | (i % 8) << 8 | i / 8;
		}
		AnimatedSprite.setClipRect(3, 10, 10, 50, 50);
		Image screen = Image.createImage(60, 60);
		AnimatedSprite.drawClippedRGB(screen.getGraphics(), rgb, 0, 8, 6, 7, 8, 8, 3);
		assertEquals(0xFF000403, Host.pixel(screen, 10, 10));
		assertEquals(0xFF000707, Host.pixel(screen, 13, 14));
		assertEquals(WHITE, Host.pixel(screen, 14, 10));
	}

	/** A 4-pixel-high white image, coloured from x to its right end. */
	private static Image block(int width, int x, int colour) {
		Image image = Image.createImage(width, 4);
		Graphics g = image.getGraphics();
		g.setColor(colour);
		g.fillRect(x, 0, width - x, 4);
		return image;
	}

	/** A sprite of 4x4 frames side by side in one image. */
	private static AnimatedSprite sprite(Image image, int frames, AnimatedSprite[] parts, int[][] offsets) {
		byte[] sequence = new byte[frames];
		int[][] cells = new int[frames][];
		for (int i = 0; i < frames; i++) {
			sequence[i] = (byte) i;
			cells[i] = new int[] {4 * i, 0, 0, 0, 0, 0, 4, 4};
		}
		AnimatedSprite sprite = new AnimatedSprite(new Image[] {image, null}, 4, 4);
		sprite.setFrameData(sequence, frames, cells, parts, offsets);
		return sprite;
	}
}
