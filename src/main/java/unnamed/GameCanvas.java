package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
	public static Game game;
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
		layout = 0;
		
		if (this.width < 240 && this.width < this.height) { // Portrait
			layout = 1;
			if (portraitImage == null) {
				try {
					portraitImage = Image.createImage("/wr.png");
				} catch (Exception e) {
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
		if (game.currentScreen != null) {
			game.currentScreen.a();
		}
		// Clear key states
		KeyState.pressed = 0;
		KeyState.lastKey = 0;
		game.visible = true;
		game.focused = true;
		game.hidden = false;
		if (game.state != 4 && game.restartPending) {
			game.restartPending = false;
			KeyState.ready = false;
		}
		// Re-read the screen size
		sizeChanged(-1, -1);
	}
	
	public void hideNotify() {
		game.visible = false;
		// Notify the current screen about hiding
		if (game.currentScreen != null) {
			game.currentScreen.a(true);
		}
		if (game.state == 4 && !game.restartPending) {
			game.handleKey(13, 0);
			KeyState.ready = false;
		}
		game.hidden = true;
	}

	public void keyPressed(int canvasKey) {
		// Store the mapped key and add it to the pressed mask
		KeyState.keyDown = game.keyMap.map(canvasKey);
		KeyState.pressedMask |= KeyState.keyDown;
		KeyState.lastKey = canvasKey;
	}

	public void keyReleased(int canvasKey) {
		KeyState.releasedKey = game.keyMap.map(canvasKey);
		KeyState.releasedMask |= KeyState.releasedKey;
		if (KeyState.releasedKey == KeyState.keyDown) {
			KeyState.keyDown = 0;
			KeyState.repeat = 0;
		}
		KeyState.lastKey = 0;
	}
	
	public void sizeChanged(int w, int h) {
		// Mark that a size change has been received
		if (!GameCore.sizeSet) {
			GameCore.sizeSet = true;
		}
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
		if (GameCore.canvasWidth != this.width || GameCore.canvasHeight != this.height) {
			GameCore.canvasWidth = this.width;
			GameCore.canvasHeight = this.height;
			GameCore.onResize();
		}
		updateLayout();
	}
	
}
