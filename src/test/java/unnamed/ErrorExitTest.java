/*
 * Checks the error path: from the first menu page the test calls the game loop's handleInput with
 * slot 15 and key 1 directly, waits for a Form titled "Error!", fires that form's first command as
 * the host would, and waits for the MIDlet to close.
 */
package unnamed;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import com.mellato.JewelTowers;

public class ErrorExitTest {
	@Test
	public void aNonzeroExitCodeShowsTheErrorFormWhoseExitClosesTheMidlet() {
		JewelTowers midlet = Host.startToMenu();
		midlet.core.handleInput(15, 1);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Host.waitFor("the error form", () -> display.getCurrent() instanceof Form
				&& "Error!".equals(display.getCurrent().getTitle()));
		CommandUI exit = (CommandUI) display.getCurrentUI().getCommandsUI().get(0);
		display.commandAction(exit.getCommand(), display.getCurrent());
		Host.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
