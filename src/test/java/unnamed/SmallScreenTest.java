/*
 * Starts on the host's 176x220 device and waits for a red pixel 10 pixels in from the bottom-right
 * corner. It checks the layout, the portrait image and state 0, then expects '#' to close the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;

import org.junit.Test;

import com.mellato.JewelTowers;

public class SmallScreenTest {
	@Test
	public void a176x220ScreenShowsTheNoticeAndHashClosesTheMidlet() {
		JewelTowers midlet = Host.start(true);
		Host.waitFor("the notice's red marker", () -> {
			BufferedImage screen = Host.screen();
			return screen != null && screen.getRGB(176 - 10, 220 - 10) == 0xFFFF0000;
		});
		assertEquals(1, GameState.canvas.layout);
		assertNotNull(GameCanvas.portraitImage);
		assertEquals(0, GameState.state);
		Host.press('#');
		Host.waitFor("the MIDlet to close", () -> midlet.core == null);
	}
}
