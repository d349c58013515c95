/*
 * A full-screen canvas that hosts the engine: it forwards paint to GameEngine.renderFrame, turns
 * key and touch events into bit masks in InputState, and pauses or resumes the engine as
 * visibility changes. Size changes update Display's dimensions and select layoutMode, which the
 * engine's loop reads. Mode 1 is narrow portrait, mode 2 is a landscape width other than 240, and
 * 0 is everything else. The logo for each non-zero mode is loaded on first need.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas {

    public static GameEngine game;

    public int screenWidth;
    public int screenHeight;
    public int layoutMode;

    public static Image smallLogo;
    public static Image largeLogo;

    /**
     * Until the first size change, layoutMode -1 makes the engine skip game logic and draw only
     * the background.
     */
    public GameScreen() {
        screenWidth = 240;
        screenHeight = 400;
        layoutMode = -1;
        setFullScreenMode(true);
    }

    public void updateLayout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        layoutMode = 0;
        // 176x208 gives mode 1 and 320x240 gives mode 2, while 240x320 stays 0. The two tests are
        // exclusive, because one needs width < height and the other width > height. If a logo
        // fails to load, it stays null and only the background is drawn.
        if(screenWidth < 240 && screenWidth < screenHeight) {
            layoutMode = 1;
            if(smallLogo == null) {
                try {
                    smallLogo = Image.createImage("/wr.png");
                } catch(Exception e) {
                    smallLogo = null;
                }
            }
        }
        if(screenWidth != 240 && screenWidth > screenHeight) {
            layoutMode = 2;
            if(largeLogo == null) {
                try {
                    largeLogo = Image.createImage("/wo.png");
                } catch(Exception e) {
                    largeLogo = null;
                }
            }
        }
    }

    /**
     * serviceRepaints returns only after pending paints finish, so renderFrame has run by the time
     * refresh returns.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        game.renderFrame(g);
    }

    /**
     * Clears stale input, gives the turn to the engine and unpauses it, then re-reads the size in
     * case it changed while hidden.
     */
    public void showNotify() {
        if (game.sound != null) game.sound.resume();
        InputState.state = 0;
        InputState.lastKey = 0;
        game.active = true;
        game.repaintAll = true;
        game.paused = false;
        sizeChanged(-1, -1);
    }

    public void hideNotify() {
        // Clearing active and setting paused stop both the update loop and painting until
        // showNotify.
        game.active = false;
        if (game.sound != null) game.sound.setPaused(true);
        if(game.state == 4 && !game.suspended) {
            game.acceptsPointer(13, 0);
            InputState.touchActive = false;
        }
        game.paused = true;

    }

    public void keyPressed(int key) {
        InputState.pressedMask = game.keyMapper.map(key);
        // Masks are ORed into pressed until InputState consumes them. pressedMask keeps only the
        // most recent key's mask.
        InputState.pressed = InputState.pressed | InputState.pressedMask;

        InputState.lastKey = key;
    }

    public void keyReleased(int key) {
        InputState.releasedMask = game.keyMapper.map(key);
        InputState.released = InputState.released | InputState.releasedMask;
        // Only a release that matches the last press clears pressedMask and pending. Releasing a
        // different key leaves them set.
        if(InputState.releasedMask == InputState.pressedMask) {
            InputState.pressedMask = 0;
            InputState.pending = 0;
        }

        InputState.lastKey = 0;
    }

    public void pointerPressed(int x, int y) {

        InputState.pressedMask = touchMask(x, y);
        // While a touch is active, a press with the same mask as lastTouch is not added again.
        if(!InputState.touchActive || InputState.lastTouch != InputState.pressedMask) {
            InputState.pressed = InputState.pressed | InputState.pressedMask;
        }
    }

    public void pointerReleased(int x, int y) {
        InputState.releasedMask = touchMask(x, y);
        InputState.released = InputState.released | InputState.releasedMask;
        if(InputState.releasedMask == InputState.pressedMask) {
            InputState.pressedMask = 0;
            InputState.pending = 0;
        }

        InputState.lastKey = 0;
    }

    // Collects the masks of all zones of the current menu whose circle contains the point
    private int touchMask(int x, int y) {
        int mask = 0;
        if(game.menu != -1) {
            for(int i = 0; i < game.menuZones[game.menu].length; i++) {
                int index = game.menuZones[game.menu][i];
                int deltaX = x - game.hitZones[index][1];
                int deltaY = y - game.hitZones[index][2];
                // Distances are compared squared against hitZones[index][4]. A point inside
                // overlapping zones gets all their masks, and menu -1 gives 0.
                if(deltaX * deltaX + deltaY * deltaY <= game.hitZones[index][4]) {
                    mask = mask | game.hitZones[index][3];
                }
            }
        }
        return mask;
    }

    public void sizeChanged(int w, int h) {

        // A width or height of -1 means the canvas is read instead. Display is laid out again only
        // when a dimension changes, but updateLayout always runs.
        if(!Display.ready) {
            Display.ready = true;
        }

        if(w != -1) screenWidth = w;
        else screenWidth = getWidth();

        if(h != -1) screenHeight = h;
        else screenHeight = getHeight();

        if(Display.screenWidth != screenWidth || Display.screenHeight != screenHeight) {
            Display.screenWidth = screenWidth;
            Display.screenHeight = screenHeight;
            Display.layout();
        }
        updateLayout();
    }
}
