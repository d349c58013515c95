/*
 * A full-screen canvas that hands painting to the shared GameLoop and turns key events into the
 * static masks in PngLoader. Show and hide callbacks resume or pause the music and the loop's
 * running flags, and size changes update GameLoop's static view size and the layout. The static
 * game field must be set before any callback arrives.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
	public static GameLoop game;
	public int width = 240;
	public int height = 320;
	public int layout = -1;
	
	// Images for the portrait and landscape layouts
	public static Image portraitImage;
	public static Image landscapeImage;
	
	public GameCanvas() {
		setFullScreenMode(true);
	}
	
	// Update layout type and load its image
	public void updateLayout() {
		this.width = getWidth();
		this.height = getHeight();
		// Example: 176x220 gives portrait (1), 320x240 gives landscape (2), and 240x320 stays 0.
		layout = 0;
		
		if (this.width < 240 && this.width < this.height) { // Portrait
			layout = 1;
			if (portraitImage == null) {
				try {
					portraitImage = Image.createImage("/wr.png");
				} catch (Exception e) {
					// A failed load leaves the image null, so the next call tries again.
					portraitImage = null;
				}
			}
		}
		
		if (this.width != 240 && this.width > this.height) { // Landscape
			layout = 2;
			if (landscapeImage == null) {
				try {
					landscapeImage = Image.createImage("/wo.png");
				} catch (Exception e) {
					landscapeImage = null;
				}
			}
		}
	}
	
	public void refresh() {
		repaint();
		serviceRepaints();
	}
	
	public void paint(Graphics g) {
		game.render(g);
	}

	public void showNotify() {
		if (game.music != null) {
			game.music.resume();
		}
		// Clear key states
		PngLoader.keyState = 0;
		game.running = true;
		game.needsRepaint = true;
		game.paused = false;
		if (game.state != 4 && game.restartPending) {
			game.restartPending = false;
			PngLoader.keyRepeatEnabled = false;
		}
		// Re-read the screen size
		sizeChanged(-1, -1);
	}
	
	public void hideNotify() {
		game.running = false;
		// Pause the music while hidden
		if (game.music != null) {
			game.music.setPaused(true);
		}
		// Input 13 is sent only while the state is 4 and no restart is pending.
		if (game.state == 4 && !game.restartPending) {
			game.handleInput(13, 0);
			PngLoader.keyRepeatEnabled = false;
		}
		game.paused = true;
	}

	public void keyPressed(int canvasKey) {
		// Store the mapped key and add it to the pressed mask
		PngLoader.lastKey = game.keys.getKeyMask(canvasKey);
		// Presses are ORed in, so several presses between loop ticks are all kept.
		PngLoader.pressedMask |= PngLoader.lastKey;
	}

	public void keyReleased(int canvasKey) {
		int releasedKey = game.keys.getKeyMask(canvasKey);
		PngLoader.releasedMask |= releasedKey;
		// Releasing a key other than the last one pressed leaves the repeat running.
		if (releasedKey == PngLoader.lastKey) {
			PngLoader.lastKey = 0;
			PngLoader.repeatCounter = 0;
		}
	}
	
	public void sizeChanged(int w, int h) {
		// Mark that a size change has been received
		if (!GameLoop.initDone) {
			GameLoop.initDone = true;
		}
		// -1, as sent by showNotify, means read the size from the canvas.
		if (w != -1) {
			this.width = w;
		} else {
			this.width = getWidth();
		}
		if (h != -1) {
			this.height = h;
		} else {
			this.height = getHeight();
		}
		// onResize runs only when the size differs, but the layout is always rechecked.
		if (GameLoop.viewWidth != this.width || GameLoop.viewHeight != this.height) {
			GameLoop.viewWidth = this.width;
			GameLoop.viewHeight = this.height;
			GameLoop.onResize();
		}
		updateLayout();
	}
	
}
