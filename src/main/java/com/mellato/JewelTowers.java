package com.mellato;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DeviceCheck;
import unnamed.GameCanvas;
import unnamed.GameLoop;
import unnamed.PngLoader;

public class JewelTowers extends MIDlet {
	public GameLoop core;
	public MIDlet midlet = this;

	public JewelTowers() {
		// Create core
		core = new GameLoop();
		
		// Set up canvas
		GameCanvas canvas = new GameCanvas();
		core.canvas = canvas;
		canvas.game = core;
		
		// Init core
		core.init();
	}

	public void startApp() {
		if (core.midlet == null) {
			core.midlet = this;
			
			// Start the game after a short delay
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// the task runs once: its timer's thread ends with it
					timer.cancel();
					try {
						// Check device compatibility
						int reason = DeviceCheck.check(midlet);
						if (reason != 0) {
							destroyApp(true);
							return;
						}
						
						// Show canvas
						core.canvas.setFullScreenMode(true);
						Display d = Display.getDisplay(midlet);
						d.setCurrent(core.canvas);
						
						// Start core thread
						Thread t = new Thread(core);
						core.canvas.updateLayout();
						core.onResize();
						t.start();
					} catch (Throwable e) {}
				}
			}, 500);
			
		}
	}

	public void pauseApp() {
		
	}

	// Exit application
	public void destroyApp(boolean unconditional) {
		if (core != null) {
			core.gameActive = false;
			core.running = false;
			
			// Stop the music
			if (core.music != null) {
				core.music.stopPlayer();
			}
			
			PngLoader.release();
			
			core = null;
			
		}
		System.gc();
		notifyDestroyed();
	}
	
}
