/*
 * Runs a MIDP game's life cycle on its own thread. run waits for the first size change, then about
 * every 50 ms updates the current state and asks the canvas to repaint, and render draws that
 * state. States go from splash images (0) through chunked resource loading (1) to the menu (2) and
 * other screens, and setState prepares each one and clears pending keys. The running flag, taken
 * through the synchronized takeFrame, makes update and paint alternate: each side clears it on
 * entry and sets it again when done.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLoop extends GameState implements Runnable
{
	public void drawOverlay(MenuScreen screen, Graphics g)
	{
	}

	public void drawUnder(MenuScreen screen, Graphics g)
	{
	}

	public void drawDialog()
	{
	}

	public void updateDialog()
	{
	}

	public void updateScores()
	{
	}

	public void updateMenu()
	{
	}

  /**
   * slot picks the kind of menu event and the result is always true; case 8 falls through into
   * case 1, so a sound answer replaces key with 2 and page 2 is loaded, e.g. key 99 stores 1,
   * saves, then loads page 2.
   */
  public boolean handleInput(int slot, int key)
  {
    switch (slot)
    {
      case 8:
        // the first page's sound question: 99 on, 98 off, then the main menu (on into case 1)
        if (key == 99 || key == 98)
        {
          optionTable[0][0] = key == 99 ? 1 : 0;
          EffectPool.saveProgress();
          key = 2;
        }
        // Key 1 is the call made when loading finishes, which only loads page 1 and leaves the
        // player untouched.
        if (key != 1)
        {
          applySound();
        }
      case 1:
        menu.loadPage(key);
        break;

      case 10:
        // an option tag changed its choice
        applySound();
        EffectPool.saveProgress();
        break;

      case 15:
        // A nonzero exitCode makes run show an error alert instead of destroying the midlet.
        exitCode = key;
        gameActive = false;
        break;
    }
    return true;
  }

  private void applySound()
  {
    // A nonzero option enables MidiPlayer and starts the music, zero stops it; with no music
    // loaded only the flag changes.
    MidiPlayer.enabled = optionTable[0][0] != 0;
    if (music != null)
    {
      if (MidiPlayer.enabled)
      {
        music.play(0, -1);
      } else
      {
        music.stopPlayer();
      }
    }
  }

	public void init()
	{
		// gameActive must be true before run starts, or its main loop ends at once.
		keys = new PngLoader(this);
		levelManager = new EffectPool();
		AnimatedSprite.allocClipRects(6);
		gameActive = true;
		setState(0);
	}

	public static void onResize()
	{
		// Clip rectangle 0 covers the whole view; with viewHeight 320, topLimit is 80,
		// positions[0] 208 and positions[2] 256.
		AnimatedSprite.setClipRect(0, 0, 0, viewWidth, viewHeight);
		// the hint sits centred above topLimit, the menu boxes below it and above the soft key icons
		topLimit = viewHeight / 4;
		positions[0] = viewHeight - topLimit - 32;
		positions[1] = topLimit;
		positions[2] = viewHeight - 64;
		positions[3] = topLimit;
		positions[4] = positions[0];
		needsFullRedraw = true;
	}

	public void setState(int newState)
	{
		// States 0, 1 and 2 clear the flag again when their setup succeeds, so only a failed
		// splash load and states 3 and 5 get a black fill on the next render.
		needsFullRedraw = true;

		switch (newState)
		{
			case 0:
				try
				{
					splashImage = null;
					// The previous splash image is dropped and collected before the next is
					// decoded, so two are never held at once.
					System.gc();
					splashImage = Image.createImage(splashImages[splashIndex]);
					stateTimer = System.currentTimeMillis();
					needsFullRedraw = false;
				} catch (Exception e)
				{
					splashImage = null;
					// The timer is backdated so the next update moves straight on to the following
					// splash.
					stateTimer = System.currentTimeMillis() - 1500L;
				}
				break;

			case 1:
				PngLoader.loadResource(loadStage);
				needsFullRedraw = false;
				break;

			case 2:
				needsFullRedraw = false;
				menu.active = true;
				break;

			case 3:
				updateMenu();
				break;

			case 5:
				menu.loadPage(19);
				break;
		}

		state = newState;

		// Clearing key state keeps a press made in the old state from acting in the new one.
		keys.keyState = 0;
		keys.repeatCounter = 0;
	}

	public void updateState()
	{
		keys.update();

		switch (state)
		{
			case 0:
				// Each splash stays over 1500 ms; with two images, indices 0 and 1 show them,
				// index 2 loads "/t.png" with a backdated timer, and index 3 enters loading on the
				// following tick.
				if (System.currentTimeMillis() - stateTimer > 1500L)
				{
					splashIndex++;
					
					if (splashIndex == splashImages.length)
					{
						splashImage = null;
						System.gc();
						stateTimer = System.currentTimeMillis() - 1500L;
						needsFullRedraw = true;

						try
						{
							splashImage = Image.createImage("/t.png");
						} catch (Exception e)
						{
							splashImage = null;
						}
						
					} else if (splashIndex > splashImages.length)
					{
						setState(1);
					} else
					{
						setState(0);
					}
				}
				break;

			case 1:
				updateLoading();
				break;

			case 2:
				menu.handleInput();
				break;

			case 3:
				updateScores();
				break;

			case 4:
				updateDialog();
				break;

			case 5:
				menu.handleInput();
				break;
		}
	}

	public void updateLoading()
	{
		// Each true result advances loadStage by one and starts the next stage, up to 7; leaving
		// stage 0 also releases sprites 0 and 1.
		loadReady = keys.readNextChunk();
		
		if (loadReady)
		{
			if (loadStage == 0)
			{
				loadStage = 1;
				keys.loadResource(loadStage);
				state = 1;
				sprites[0] = null;
				sprites[1] = null;
				System.gc();
				return;
			} else if (loadStage == 1)
			{
				loadStage = 2;
				keys.loadResource(loadStage);
				return;
			} else if (loadStage > 1 && loadStage < 7)
			{
				loadStage++;
				keys.loadResource(loadStage);
				return;
			} else if (loadStage == 7)
			{
				paletteChunk = paletteChunks[0];
				transparencyChunk = paletteChunks[1];
				System.gc();

				// The rows share sprite objects, and row 1 has no seventh entry.
				levelSprites = new AnimatedSprite[][]
				{
					{sprites[80],sprites[81],sprites[82],sprites[83],sprites[84],sprites[88],sprites[90]},
					{sprites[80],sprites[81],sprites[82],sprites[83],sprites[84],sprites[88],null},
					{sprites[71],sprites[72],sprites[73],sprites[74],sprites[84],sprites[88],sprites[90]}
				};

				// Frame value 6 of frame 0 is halved for sprites 86 and 87 before they become
				// buttons.
				sprites[86].setFrameValue(6, 0, sprites[86].getFrameData(6, 0) / 2);
				sprites[87].setFrameValue(6, 0, sprites[87].getFrameData(6, 0) / 2);
				buttons = new AnimatedSprite[]{sprites[86], sprites[87], sprites[60]};

				levelManager.loadProgress();

				for (int i = 0; i < levelBonus.length; i++)
				{
					PngLoader.writeDecimal(labels[20 + i], levelBonus[i] + 1, 0, 2);
				}

				// xLeft and xRight centre sprites 65 and 64 in the left and right halves;
				// viewWidth 240 with widths of 60 gives 60 and 180.
				int xLeft = (viewWidth / 2 - sprites[65].width) / 2 + sprites[65].width / 2;
				int xRight = viewWidth / 2 + (viewWidth / 2 - sprites[64].width) / 2 + sprites[64].width / 2;
				int yTop = sprites[66].height / 2;
				int yBottom = viewHeight - sprites[64].height / 2;

				// cellValues holds x,y pairs, mostly top-left corners worked back from these
				// centres.
				cellValues[0] = xRight - sprites[64].width / 2;
				cellValues[1] = yBottom - sprites[64].height / 2;
				AnimatedSprite.setClipRect(3, cellValues[0] + sprites[64].getFrameData(3, 3), cellValues[1] + sprites[64].getFrameData(5, 3), sprites[64].getFrameData(6, 3), sprites[64].getFrameData(7, 3));
				
				cellValues[2] = xLeft - sprites[65].width / 2;
				cellValues[3] = yBottom - sprites[65].height / 2;

				cellValues[4] = cellValues[2];
				cellValues[5] = yTop - sprites[66].height / 2;
				
				cellValues[6] = cellValues[4] + sprites[66].width / 2 - 8;
				cellValues[7] = cellValues[5] + sprites[66].height / 2 - 7;
				
				cellValues[8] = xRight + sprites[64].width / 2 - sprites[67].width;
				cellValues[9] = yTop - sprites[67].height / 2;
				
				cellValues[10] = xRight + sprites[64].width / 2 - sprites[68].width;
				cellValues[11] = yTop - sprites[68].getFrameData(7,0) / 2;
				
				// The point sits 5/8 of the width across and half the height down; width 40 gives
				// an offset of 20 + 5 = 25.
				cellValues[16] = cellValues[10] + (sprites[68].width >> 1) + (sprites[68].width >> 3);
				cellValues[17] = cellValues[11] + (sprites[68].height >> 1);
				
				cellValues[12] = xRight + sprites[64].width / 2 - sprites[68].width;
				cellValues[13] = yTop - sprites[68].getFrameData(7,0) / 2;
				
				cellValues[14] = xRight + sprites[64].width / 2 - sprites[69].width;
				cellValues[15] = yBottom - sprites[69].getFrameData(7,0) / 2;
				
				cellValues[18] = cellValues[12] + (sprites[68].width >> 1) + (sprites[68].width >> 3);
				cellValues[19] = cellValues[13] + (sprites[68].height >> 1);
				cellValues[20] = cellValues[14] + (sprites[69].width >> 1) + (sprites[69].width >> 3);
				cellValues[21] = cellValues[15] + (sprites[69].height >> 1);
				
				cellValues[22] = viewWidth >> 1;
				cellValues[23] = yTop;

				boardImage = Image.createImage(viewWidth, viewHeight);
				boardGraphics = boardImage.getGraphics();

				menu = new MenuScreen(1, this);
				// Slot 8 with key 1 loads menu page 1 without touching sound, then state 2
				// activates the menu.
				handleInput(8, 1);
				setState(2);

				// The default stays if reading the property throws.
				String ver = "1.0";
				try
				{
					ver = midlet.getAppProperty("MIDlet-Version");
				} catch (Exception e)
				{
				}
				labels[6].append(ver);

				keys.keyState = 0;
				keys.repeatCounter = 0;
			}
		}
	}

	public void run()
	{
		// run yields about a thousand times waiting for initDone, then calls sizeChanged(-1, -1)
		// itself so layout values exist.
		int initTimeout = 1000;
		
		// wait for the first sizeChanged; force it if it does not come
		while (!initDone)
		{
			Thread.yield();
			if (initTimeout-- < 0)
			{
				initDone = true;
				canvas.sizeChanged(-1, -1);
				break;
			}
		}

		long currentTick = 0L;

		while (gameActive)
		{
			currentTick = System.currentTimeMillis();
			// Updating only goes ahead once render has handed the frame back.
			if (!paused && takeFrame())
			{
				if (canvas.layout == 0)
				{
					updateState();
				} else
				{
					keys.update();
					// While the layout is unsupported no state runs, and only these two key bits
					// end the game.
					if ((keys.keyState & 0x40000) == 0x40000 || (keys.keyState & 0x8000) == 0x8000)
					{
						gameActive = false;
					}
				}
				running = true;
				canvas.refresh();

				// Sleeping the rest of 50 ms caps the loop near 20 frames per second; a slow frame
				// just yields.
				long elapsed = System.currentTimeMillis() - currentTick;
				if (elapsed < 50L)
				{
					try
					{
						Thread.sleep(50L - elapsed);
					} catch (Exception ex)
					{
					}
				} else
				{
					Thread.yield();
				}
			} else
			{
				Thread.yield();
			}
		}

		if (exitCode != 0)
		{
			running = false;
			new AlertScreen(midlet).showError(exitCode);
		} else
		{
			midlet.destroyApp(false);
		}
	}

	// clears the frame flag if it is set, in one step, so an update and a paint never both take it
	private synchronized boolean takeFrame()
	{
		if (!running)
		{
			return false;
		}
		running = false;
		return true;
	}

	public void render(Graphics g)
	{
		// Without the frame flag the paint is skipped, so a repaint can never overlap an update.
		if (!takeFrame())
		{
			return;
		}
		
		graphics = g;

		// unsupported screen layout: only the warning image is shown
		if (canvas.layout != 0)
		{
			PngLoader.fillRect(canvas.getWidth(), canvas.getHeight(), 0, graphics);
			graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			
			// With no image for this layout only the black fill is shown.
			if ((canvas.layout != 1 || canvas.portraitImage == null) && (canvas.layout != 2 || canvas.landscapeImage == null))
			{
				running = true;
				return;
			} else
			{
				Image img;
				if (canvas.layout == 1)
				{
					img = canvas.portraitImage;
				} else
				{
					img = canvas.landscapeImage;
				}
				// Anchor 20 is TOP | LEFT, so the image is centred by its top-left corner.
				graphics.drawImage(img, (canvas.getWidth() - img.getWidth()) / 2, (canvas.getHeight() - img.getHeight()) / 2, 20);
				graphics.setColor(0xFF0000);
				graphics.fillRect(canvas.getWidth() - 15, canvas.getHeight() - 15, 10, 10);
				running = true;
				return;
			}
		}
		
		if (needsFullRedraw)
		{
			PngLoader.fillRect(canvas.getWidth(), canvas.getHeight(), 0, graphics);
			needsFullRedraw = false;
		}

		switch (state)
		{
			case 0:
				if (splashImage != null)
				{
					if (splashIndex < splashImages.length)
					{
						// The final "/t.png" frame has index equal to the length, so it gets no
						// fade colour.
						PngLoader.fillRect(canvas.getWidth(), canvas.getHeight(), fadeColors[splashIndex], graphics);
					}

					graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
					graphics.drawImage(splashImage, (canvas.getWidth() - splashImage.getWidth()) / 2, (canvas.getHeight() - splashImage.getHeight()) / 2, 20);
				} else
				{
					PngLoader.fillRect(canvas.getWidth(), canvas.getHeight(), 0, graphics);
				}
				break;

			case 1:
				if (loadStage != 0)
				{
					graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
					// The loading animation appears once stage 0 is done and steps one frame per
					// paint.
					sprites[62].drawFrame(graphics, canvas.getWidth() - sprites[62].width - (sprites[62].width / 2), sprites[62].height >> 1, -1);
					sprites[62].advance(AnimatedSprite.DIRECTION_FORWARD);
				}
				break;

			case 2:
				menu.paint(graphics);
				if (showHint)
				{
					// Minus binds tighter than the shift, so the y is (topLimit - height) >> 1;
					// topLimit 80 and height 20 give 30.
					sprites[89].drawFrame(graphics, (viewWidth - sprites[89].width) >> 1, topLimit - sprites[89].height >> 1, -1);
				}
				break;

			case 3:
			case 5:
				menu.paint(graphics);
				break;

			case 4:
				drawDialog();
				break;
		}
		
		// Setting the flag hands the next frame back to run.
		running = true;
		needsRepaint = false;
	}
}
