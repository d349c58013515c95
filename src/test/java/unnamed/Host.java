package unnamed;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

import com.mellato.JewelTowers;

/** Starts the MIDlet in MicroEmulator's headless host, the way the README starts it, and drives it with keys. */
public class Host {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet on a 240x320 screen, or on the host's default device (176x220) when small. */
	public static JewelTowers start(boolean small) {
		String[] size = small ? new String[0] : new String[] {"--resizableDevice", "240", "320"};
		String[] args = new String[size.length + 5];
		System.arraycopy(size, 0, args, 0, size.length);
		System.arraycopy(new String[] {"--appclassloader", "system", "--propertiesjad", "JewelTowers.jad",
				"com.mellato.JewelTowers"}, 0, args, size.length, 5);
		Headless.main(args);
		return (JewelTowers) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the MIDlet and waits until loading has shown the first menu page. */
	public static JewelTowers startToMenu() {
		JewelTowers midlet = start(false);
		waitFor("the first menu page", () -> GameState.state == 2);
		return midlet;
	}

	public static void waitFor(String what, BooleanSupplier met) {
		long end = System.currentTimeMillis() + 15000;
		while (!met.getAsBoolean()) {
			Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/** A key tap, as the host delivers it to the canvas; then a few frames pass. */
	public static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		sleep(250);
	}

	/** Holds the game thread between frames and keeps the host's paints out, so a test can call the game's code alone. */
	public static void pause() {
		GameState.paused = true;
		sleep(200);
		GameState.running = false;
	}

	public static BufferedImage screen() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
		return image == null ? null : (BufferedImage) image.getImage();
	}

	/** The players MidiPlayer made for its tracks, which it keeps to itself. */
	public static Player[] players() throws Exception {
		Field players = MidiPlayer.class.getDeclaredField("players");
		players.setAccessible(true);
		return (Player[]) players.get(null);
	}

	public static Player track(int index) throws Exception {
		return players()[index];
	}

	public static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
