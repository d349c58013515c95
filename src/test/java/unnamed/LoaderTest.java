/*
 * Loads resource files 0 to 8 one chunk per readNextChunk call, and checks what the chunks leave
 * in GameState: sprites and their frame tables, labels, the music player and the shared palette
 * chunks. Each test starts from PngLoader.release, after the MIDlet's own loading has run and the
 * game thread is paused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** PngLoader.loadResource and readNextChunk, one chunk a call, as the loading state drives them. */
public class LoaderTest {
	@BeforeClass
	public static void startTheMidlet() {
		Host.startToMenu();
		Host.pause();
	}

	@Before
	public void dropWhatWasLoaded() {
		// Releasing first means every sprite, label or palette a test checks was set by that
		// test's own loads.
		PngLoader.release();
	}

	@Test
	public void theShippedFilesGiveSpritesLabelsMusicAndTheSharedPalette() throws Exception {
		for (int file = 0; file <= 7; file++) {
			load(file);
		}
		int[] slots = {60, 62, 64, 65, 66, 67, 68, 69, 71, 72, 73, 74, 80, 81, 82, 83, 84, 86, 87, 88, 89, 90};
		for (int i = 0; i < slots.length; i++) {
			assertNotNull("sprite " + slots[i], GameState.sprites[slots[i]]);
		}
		// fonts: 96 frames cut from a 16-column grid, one for each of the chars 32-127
		AnimatedSprite font = GameState.sprites[86];
		assertEquals(95, font.getLastIndex());
		// 'A' is frame 33 of the font: column 33 % 16 = 1 gives x = one frame width, and row 33 /
		// 16 = 2 gives y = two frame heights.
		assertEquals(('A' - 32) % 16 * font.width, font.getFrameData(0, 'A' - 32));
		assertEquals(('A' - 32) / 16 * font.height, font.getFrameData(2, 'A' - 32));
		assertEquals(font.width, font.getFrameData(6, 'A' - 32));
		assertEquals(3, GameState.sprites[64].getLastIndex());
		assertEquals(3, GameState.sprites[62].getLastIndex());
		// Sprite 62's four frames sit side by side in one image four frame widths across.
		assertEquals(GameState.sprites[62].width * 4, GameState.sprites[62].images[0].getWidth());

		assertTrue(GameState.labels.length >= 72);
		assertEquals("On", GameState.labels[7].toString());
		assertEquals("Off", GameState.labels[8].toString());

		assertNotNull(GameState.music);
		assertTrue(Host.track(0).getState() >= Player.REALIZED);

		// Each palette chunk keeps its 4-byte length ahead of the type, as PNG chunks do, so the
		// type name is bytes 4 to 7.
		assertEquals("PLTE", new String(GameState.paletteChunks[0], 4, 4, "ASCII"));
		assertEquals("tRNS", new String(GameState.paletteChunks[1], 4, 4, "ASCII"));
	}

	@Test
	public void paletteAndImageDataAreRebuiltIntoPngsWithMirrorSharedPaletteAndSharedAlpha() {
		load(8);
		// slot 10: its own palette and stored image data, a mirrored copy because of flag 0x40
		AnimatedSprite flipped = GameState.sprites[10];
		// Image 0 is opaque red at x = 0 and transparent at x = 7; image 1, the mirrored copy, has
		// them swapped.
		assertEquals(0xFFFF0000, Host.pixel(flipped.images[0], 0, 0));
		assertEquals(0, Host.pixel(flipped.images[0], 7, 0) >>> 24);
		assertEquals(0xFFFF0000, Host.pixel(flipped.images[1], 7, 0));
		assertEquals(0, Host.pixel(flipped.images[1], 0, 0) >>> 24);
		assertEquals(1, flipped.getLastIndex());
		assertEquals(4, flipped.getFrameData(0, 1));
		assertEquals(0, flipped.getFrameData(1, 1));
		// slot 11: image data alone, drawn with the palette of the type-2 chunks
		assertEquals(0xFF408040, Host.pixel(GameState.sprites[11].images[0], 0, 0));
		// slots 12 and 13: parts of one image; the first builds the alpha pixels, the second shares them
		AnimatedSprite first = GameState.sprites[12];
		AnimatedSprite second = GameState.sprites[13];
		// Identity checks: the two sprites must hold the same arrays, not equal copies.
		assertSame(first.images, second.images);
		assertTrue(first.loaded && second.loaded);
		assertSame(first.rgbData, second.rgbData);
		assertEquals(8, second.frameWidth);
		assertEquals(0x80, first.rgbData[0][0] >>> 24);
		assertEquals(4, second.getFrameData(0, 0));
		assertEquals(0, second.getFrameData(1, 0));
		assertEquals(4, second.getFrameData(6, 0));
	}

	@Test
	public void aStreamThatGivesFewerBytesThanAskedForStillLoadsEveryChunk() throws Exception {
		Field stream = PngLoader.class.getDeclaredField("resourceStream");
		stream.setAccessible(true);
		for (int file = 6; file <= 8; file++) {
			PngLoader.loadResource(file);
			// The stream loadResource opened is swapped through reflection for one whose bulk read
			// returns at most 5 bytes, so each chunk arrives over several short reads. The test
			// passes only if the loader keeps reading until each chunk is whole.
			stream.set(null, new DataInputStream(new FilterInputStream((InputStream) stream.get(null)) {
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 5));
				}
			}));
			read(file);
		}
		// These repeat checks from the tests above, now on data that arrived in short pieces.
		assertEquals("On", GameState.labels[7].toString());
		assertEquals(0xFFFF0000, Host.pixel(GameState.sprites[10].images[0], 0, 0));
		assertEquals(0xFF408040, Host.pixel(GameState.sprites[11].images[0], 0, 0));
		assertEquals(0x80, GameState.sprites[12].rgbData[0][0] >>> 24);
	}

	private static void load(int file) {
		PngLoader.loadResource(file);
		read(file);
	}

	private static void read(int file) {
		// readNextChunk returns true once the file is done. The counter fails the test after 100
		// calls rather than letting a loader that never finishes hang it.
		for (int frame = 0; !PngLoader.readNextChunk(); frame++) {
			assertTrue("res" + file + ".dat loads", frame < 100);
		}
	}
}
