/*
 * Runs a numbered state machine: a timed sequence of splash frames (state 0), a tap-driven loading
 * sequence (state 1), and then scene, menu and game states. run() waits for the first size change,
 * then loops, calling updateState and asking the screen to refresh, which paints through
 * renderFrame before it returns. Each pass is padded to about 50 ms. The active flag, taken
 * through synchronized takeActive, passes the turn between update and paint: each side clears it
 * on entry and sets it again when done. setState does the entry work for a state and clears
 * buffered input, and updateState and renderFrame dispatch on the same number. initGame places
 * sprites and touch zones once loading reaches its last stage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine extends GameBase implements Runnable {

    /**
     * Runs the entry action for the new state, then stores it and clears InputState.state and
     * lastKey so that input from the old state does not carry over. redraw starts as true, and
     * cases whose background is already handled clear it again.
     */
    public void setState(int state) {
        redraw = true;
        switch(state) {
            case 0:
                try {
                    // The previous frame is released and collected before the next one loads, so
                    // only one splash image is held at a time. frameStart starts that frame's 1500
                    // ms timer.
                    frameImage = null;
                    System.gc();
                    frameImage = Image.createImage(framePaths[frameIndex]);
                    frameStart = System.currentTimeMillis();
                    redraw = false;
                } catch(Exception e) {
                    frameImage = null;
                    // When loading fails, frameStart is backdated by 1500 ms, so the next
                    // updateState moves on at once. Because frameImage is null, renderFrame draws
                    // only the plain background meanwhile.
                    frameStart = System.currentTimeMillis() - 1500L;
                }
                break;
            case 1:
                InputState.showLoadStage(loadStage);
                redraw = false;
                break;
            case 2:
                redraw = false;
                scene.done = true;
                break;
            case 3:
                enterMenu();
                break;
            case 4:
                menu = 1;
                break;
            case 5:
                scene.onEvent(19);
                break;
            default:
                break;
        }

        this.state = state;
        InputState.state = 0;
        InputState.lastKey = 0;
    }

    public void updateState() {
        // Input is polled once per tick before any state logic reads it.
        InputState.update();
        switch(state) {
            case 0:
                // With three frame paths, frameIndex steps 0, 1, 2 through setState(0). At 3
                // (equal to the length) "/t.png" is loaded without a state change, and frameStart
                // is backdated. The next tick therefore raises frameIndex to 4, which is past the
                // length, and setState(1) starts loading.
                if(System.currentTimeMillis() - frameStart > 1500L) {
                    frameIndex++;
                    if(frameIndex == framePaths.length) {
                        frameImage = null;
                        System.gc();
                        frameStart = System.currentTimeMillis() - 1500L;
                        redraw = true;
                        try {
                            frameImage = Image.createImage("/t.png");
                        } catch(Exception e) {
                            frameImage = null;
                        }
                        break;
                    }
                    if(frameIndex > framePaths.length) {
                        setState(1);
                    } else {
                        setState(0);
                    }
                }
                break;
            case 1:
                advanceLoading();
                break;
            case 2:
            case 5:
                scene.update();
                break;
            case 3:
                updateMenu();
                break;
            case 4:
                updateGame();
                break;
            default:
                break;
        }
    }

    public void advanceLoading() {
        // Only a tap does anything here: each tap advances loadStage by one. The step from 0 to 1
        // also drops sprites 0 and 1 and runs the collector. At stage 7 a tap calls initGame, and
        // stages above 7 are ignored.
        tapped = InputState.wasTapped();
        if(tapped) {
            if(loadStage == 0) {
                loadStage = 1;
                InputState.showLoadStage(loadStage);
                state = 1;
                sprites[0] = null;
                sprites[1] = null;
                System.gc();
                return;
            } else if(loadStage == 1) {
                loadStage = 2;
                InputState.showLoadStage(loadStage);
                return;
            } else if((loadStage > 1) && (loadStage < 7)) {
                loadStage++;
                InputState.showLoadStage(loadStage);
                return;
            } else if(loadStage == 7) {
                initGame();
                return;
            }
        }
    }

    /**
     * Runs once, when loading reaches stage 7. It must run only once, because the two setAttr
     * calls halve a stored value, and a second call would halve it again.
     */
    private void initGame() {
        startX = startPos[0];
        startY = startPos[1];
        System.gc();

        // Three rows of seven menu sprites. The second row ends in null where the others hold
        // sprite 90.
        menuItems = new Sprite[][] {
            {
                sprites[80], sprites[81], sprites[82], sprites[83],
                sprites[84], sprites[88], sprites[90]
            },
            {
                sprites[80], sprites[81], sprites[82], sprites[83],
                sprites[84], sprites[88], null
            },
            {
                sprites[71], sprites[72], sprites[73], sprites[74],
                sprites[84], sprites[88], sprites[90]
            }
        };

        sprites[86].setAttr(6, 0, sprites[86].getAttr(6, 0) / 2);
        sprites[87].setAttr(6, 0, sprites[87].getAttr(6, 0) / 2);
        buttons = new Sprite[] {
            sprites[86], sprites[87], sprites[60]
        };

        mainMenu.reset();
        for(int i = 0; i < menuOffsets.length; i++) {
            InputState.placeItem(labels[20 + i], menuOffsets[i] + 1, 0, 2);
        }

        // leftBound and rightBound are the centres of the left and right screen halves. For
        // example, with screenWidth 240 and sprite 65 100 wide, (120-100)/2 + 50 = 60 = 240/4, and
        // rightBound comes to 180 in the same way. w is halfway between boardTop and the screen
        // bottom; boardTop 300 with height 400 gives 350.
        int leftBound = (screenWidth / 2 - sprites[65].width) / 2 + sprites[65].width / 2;
        int rightBound = screenWidth / 2 + (screenWidth / 2 - sprites[64].width) / 2 + sprites[64].width / 2;
        int centerY = boardHeight / 2;
        int w = boardTop + (screenHeight - boardTop) / 2;


        // Each even/odd pair of coords is the top-left of a sprite, worked out so that the
        // sprite's centre sits on the anchor point.
        coords[0] = rightBound - sprites[64].width / 2;
        coords[1] = w - sprites[64].height / 2;

        Sprite.setBounds(3, coords[0] + sprites[64].getAttr(3, 3), coords[1] + sprites[64].getAttr(5, 3), sprites[64].getAttr(6, 3), sprites[64].getAttr(7, 3));

        coords[2] = leftBound - sprites[65].width / 2;
        coords[3] = w - sprites[65].height / 2;

        coords[4] = coords[2];
        coords[5] = centerY - sprites[66].height / 2;
        coords[6] = coords[4] + (sprites[66].width / 2) - 11;
        coords[7] = coords[5] + (sprites[66].height / 2) - 11;

        // rightBound + sprites[64].width / 2 is the right edge of sprite 64, so subtracting each
        // sprite's own width right-aligns sprites 67, 68 and 69 with it.
        coords[8] = rightBound + sprites[64].width / 2 - sprites[67].width;
        coords[9] = centerY - sprites[67].height / 2;

        coords[10] = rightBound + sprites[64].width / 2 - sprites[68].width;
        coords[11] = centerY - sprites[68].getAttr(7, 0) / 2;

        // This point lies 5/8 of the way across the sprite: width 64 gives 32 + 8 = 40 from its
        // left edge.
        coords[16] =  coords[10] + (sprites[68].width >> 1) + (sprites[68].width >> 3);
        coords[17] =  coords[11] + (sprites[68].height >> 1);

        coords[12] = rightBound + sprites[64].width / 2 - sprites[68].width;
        coords[13] = centerY - sprites[68].getAttr(7, 0) / 2;

        coords[14] = rightBound + sprites[64].width / 2 - sprites[69].width;
        coords[15] = w - sprites[69].getAttr(7, 0) / 2;

        coords[18] =  coords[12] + (sprites[68].width >> 1) + (sprites[68].width >> 3);
        coords[19] =  coords[13] + (sprites[68].height >> 1);

        coords[20] =  coords[14] + (sprites[69].width >> 1) + (sprites[69].width >> 3);
        coords[21] =  coords[15] + (sprites[69].height >> 1);

        coords[22] = screenWidth >> 1;
        coords[23] = centerY;

        // The off-screen buffer is sized to the whole screen. initLayout must come after coords[8]
        // and coords[9] are set, because zone 10 is centred on them.
        Display.buffer = Image.createImage(screenWidth, screenHeight);
        Display.bufferGraphics = Display.buffer.getGraphics();
        initLayout();
        scene = new Scene(1, this);
        acceptsPointer(8, 1);
        setState(2);
        // The fallback "1.0" stays in place if getAppProperty throws.
        String version = "1.0";
        try {
            version = midlet.getAppProperty("MIDlet-Version");
        } catch(Exception e) {
        }
        labels[6].append(version);
        // Input is cleared again so taps made during setup are not seen by the first scene.
        InputState.state = 0;
        InputState.lastKey = 0;
    }

    /**
     * Each hitZones row holds: [0] the zone kind, which indexes zoneSizes and zoneImages; [1],[2]
     * the centre; [3] the button mask; [4] the squared touch radius; [5],[6] the top and bottom;
     * [7],[8] the left and right; and [9] a flag, where 0 means the zone is drawn. Centres are set
     * here for rows 0 to 10.
     */
    private static void initLayout() {
        menuY = screenHeight - 25;

        hitZones[0][1] = screenWidth / 2;
        hitZones[0][2] = menuY - 50;

        hitZones[1][1] = screenWidth / 2;
        hitZones[1][2] = menuY;

        hitZones[2][1] = -50 + screenWidth / 2;
        hitZones[2][2] = menuY;

        hitZones[3][1] = 50 + screenWidth / 2;
        hitZones[3][2] = menuY;

        hitZones[4][1] = screenWidth - 25;
        hitZones[4][2] = (menuY - 75) + 25;

        hitZones[5][1] = 17;
        hitZones[5][2] = screenHeight - 17;

        hitZones[6][1] = screenWidth - 17;
        hitZones[6][2] = screenHeight - 17;

        hitZones[7][1] = screenWidth / 2;
        hitZones[7][2] = 0;

        hitZones[8][1] = 0;
        hitZones[8][2] = screenHeight;

        hitZones[9][1] = screenWidth;
        hitZones[9][2] = screenHeight;

        hitZones[10][1] = coords[8] + sprites[67].width / 2;
        hitZones[10][2] = coords[9] + sprites[67].height / 2;
        // If row 10's flag is 0, the loop below replaces this size with the image size or the 50
        // by 50 fallback.
        zoneSizes[10][0] = sprites[67].width;
        zoneSizes[10][1] = sprites[67].height;

        // For each of the 11 kinds, the normal image goes in slot i and the pressed image in slot
        // i + 11. A kind whose image is missing keeps the 50 by 50 size and no image.
        for(int i = 0; i < 11; i++) {
            if(hitZones[i][9] == 0) {
                int zoneWidth = 50;
                int zoneHeight = 50;
                try {
                    zoneImages[i] = Image.createImage("/bn" + i + ".png");
                    zoneImages[i + 11] = Image.createImage("/bp" + i + ".png");
                    zoneWidth = zoneImages[i].getWidth();
                    zoneHeight = zoneImages[i].getHeight();
                } catch(Exception e) {
                }
                zoneSizes[i][0] = zoneWidth;
                zoneSizes[i][1] = zoneHeight;
            }
        }

        // A zone 50 wide gets a squared radius of 625 (radius 25) and a box of 25 on each side of
        // its centre. Kinds 8 and 9 are doubled first. For kind 8, the left edge is also moved
        // right by half the width, so its box starts at the centre.
        for(int i = 0; i < hitZones.length; i++) {
            int zoneHeight = zoneSizes[hitZones[i][0]][1];
            int zoneWidth = zoneSizes[hitZones[i][0]][0];
            if(hitZones[i][0] == 8 || hitZones[i][0] == 9) {
                zoneHeight *= 2;
                zoneWidth *= 2;
            }

            hitZones[i][4] = (zoneWidth / 2) * (zoneWidth / 2);
            hitZones[i][5] = hitZones[i][2] - (zoneHeight >> 1);
            hitZones[i][6] = hitZones[i][2] + (zoneHeight >> 1);
            hitZones[i][7] = hitZones[i][1] - (zoneWidth >> 1);
            hitZones[i][8] = hitZones[i][1] + (zoneWidth >> 1);
            if(hitZones[i][0] == 8) {
                hitZones[i][7] += (zoneWidth >> 1);
            }
        }

    }

    public void run() {
        // Wait for the first size change, forcing one after about 1000 yields
        int waitCount = 1000;
        while(!ready) {
            Thread.yield();
            if(waitCount-- < 0) {
                ready = true;
                // sizeChanged(-1, -1) makes the canvas read its own size, which sets the layout
                // when no size event has arrived.
                screen.sizeChanged(-1, -1);
                break;
            }
        }

        long lastFrame = 0L;
        while(running) {
            lastFrame = System.currentTimeMillis();
            // The loop skips the pass while the app is hidden or while paint holds the turn.
            if(!paused && takeActive()) {
                // Any layout mode other than 0 skips game logic. Input is still polled, and either
                // of two state bits ends the loop.
                if(screen.layoutMode == 0) {
                    updateState();
                } else {
                    InputState.update();
                    if((InputState.state & 0x40000) == 0x40000 || (InputState.state & 32768) == 32768) {
                        running = false;
                    }
                }
                // The turn is handed back before refresh, because refresh paints synchronously and
                // renderFrame must be able to take the flag.
                active = true;
                screen.refresh();

                // lastFrame now holds the work time: 30 ms of work sleeps 20 ms, while 60 ms only
                // yields.
                lastFrame = System.currentTimeMillis() - lastFrame;
                if(lastFrame < 50L) {
                    try {
                        Thread.sleep(50L - lastFrame);
                    } catch(Exception e) {
                    }
                } else {
                    Thread.yield();
                }
            } else {
                Thread.yield();
            }
        }

        // A non-zero exitCode hands over to a Launcher with that code instead of destroying the
        // MIDlet.
        if(exitCode != 0) {
            active = false;
            new Launcher(midlet).launch(exitCode);
        } else {
            midlet.destroyApp(false);
        }

    }

    // Clears the active flag if it is set, in one step, so an update and a paint never both take it.
    private synchronized boolean takeActive() {
        if(!active) {
            return false;
        }
        active = false;
        return true;
    }

    public void renderFrame(Graphics g) {
        // Painting is skipped while the update holds the turn. In that case active is left as it
        // was.
        if(!takeActive()) {
            return;
        }
        gfx = g;
        // For non-zero layout modes, only the background, the centred logo and a 10 by 10 red
        // square 5 px from the bottom-right corner are drawn. Both exits restore the flag.
        if(screen.layoutMode != 0) {
            InputState.drawBackground(screen.getWidth(), screen.getHeight(), 0, gfx);
            gfx.setClip(0, 0, screen.getWidth(), screen.getHeight());
            if(screen.layoutMode == 1 && screen.smallLogo != null || screen.layoutMode == 2 && screen.largeLogo != null) {
                Image logo = screen.layoutMode == 1 ? screen.smallLogo : screen.largeLogo;
                gfx.drawImage(logo, (screen.getWidth() - logo.getWidth()) / 2, (screen.getHeight() - logo.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                gfx.setColor(0xFF0000);
                gfx.fillRect(screen.getWidth() - 15, screen.getHeight() - 15, 10, 10);

            } else {
                active = true;
                return;
            }
            active = true;
            return;
        }

        // Set by setState, so the whole screen is cleared once after a state change.
        if(redraw) {
            InputState.drawBackground(screen.getWidth(), screen.getHeight(), 0, gfx);
            redraw = false;
        }

        switch(state) {
            case 0:
                if(frameImage != null) {
                    // Each splash frame has its own background offset. The extra image at index
                    // framePaths.length is drawn over the plain background.
                    if(frameIndex < framePaths.length) {
                        InputState.drawBackground(screen.getWidth(), screen.getHeight(), frameOffsets[frameIndex], gfx);
                    }
                    gfx.setClip(0, 0, screen.getWidth(), screen.getHeight());
                    gfx.drawImage(frameImage, (screen.getWidth() - frameImage.getWidth()) / 2, (screen.getHeight() - frameImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                } else  {
                    InputState.drawBackground(screen.getWidth(), screen.getHeight(), 0, gfx);
                }
                break;
            case 1:
                if(loadStage != 0) {
                    gfx.setClip(0, 0, screen.getWidth(), screen.getHeight());
                    // Sprite 62 sits one and a half sprite widths in from the right edge and half
                    // its height down. It is then reset to its default mode.
                    sprites[62].draw(gfx, screen.getWidth() - sprites[62].width - (sprites[62].width / 2), sprites[62].height >> 1, -1);
                    sprites[62].setMode(sprites[62].defaultMode);
                }
                break;
            case 2:
                scene.draw(gfx);
                if(showHint) {
                    sprites[89].draw(gfx, (screenWidth - sprites[89].width) >> 1, (bottomY - sprites[89].height) >> 1, -1);
                }
                break;
            case 3:
            case 5:
                scene.draw(gfx);
                break;
            case 4:
                drawGame();
                break;
            default:
                break;
        }

        // The turn is released before the zone overlay, which is drawn afterwards.
        active = true;
        repaintAll = false;

        // For each drawn zone of the current menu, the pressed image (kind + 11) is used when
        // every bit of the zone's mask is set in InputState.buttons. Without an image, an outline
        // is drawn in red or grey instead. Right and bottom are reduced by one so the outline
        // stays inside the box.
        if(showZones && menu != -1) {
            gfx.setClip(0, 0, screenWidth, screenHeight);
            for(int i = 0; i < menuZones[menu].length; i++) {
                int index = menuZones[menu][i];
                if(hitZones[index][9] == 0) {
                    boolean hit = (InputState.buttons & hitZones[index][3]) == hitZones[index][3];
                    int l = hitZones[index][7];
                    int t = hitZones[index][5];
                    int pressed = hitZones[index][0];
                    if(hit) pressed += 11;
                    if(zoneImages[pressed] != null) {
                        gfx.drawImage(zoneImages[pressed], l, t, Graphics.LEFT | Graphics.TOP);
                    } else {
                        int color = hit ?  0xFF0000 : 0xCCCCCC;
                        gfx.setColor(color);
                        int r = hitZones[index][8] - 1;
                        int b = hitZones[index][6] - 1;
                        gfx.drawLine(l, t, r, t);
                        gfx.drawLine(r, t, r, b);
                        gfx.drawLine(r, b, l, b);
                        gfx.drawLine(l, b, l, t);
                    }

                }
            }
        }
    }

    public void enterMenu() {}

    public void updateMenu() {}
    public void updateGame() {}
    public void drawGame(){}

    /**
     * Accepts every id and value. initGame and hideNotify call it and ignore the result.
     */
    public boolean acceptsPointer(int id, int value) {
        return true;
    }

    public void drawScene(Scene scene, Graphics g){}
    public void drawOverlay(Scene scene, Graphics g){}
}
