/*
 * Shows an error form on the MIDlet's display with an Exit command, and on any command from that
 * form empties it, removes the Exit command and ends the MIDlet when Exit was chosen. The form,
 * the MIDlet and the commands are static, so all instances share them, and the constructor taking
 * the MIDlet must run before showError.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class AlertScreen implements CommandListener
{
	private static Form form;
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private static final Command buyCommand = new Command("Buy", Command.OK, 1);
    private static MIDlet midlet;
    private static String promoMessage = "Get more great games for free at http://wap.portal.example!!";
    private AlertScreen(){}
    
    public AlertScreen(Object midletObj)
    {
            midlet = (MIDlet)midletObj;
    }

    public void showError(int error)
    {
        // error code 3 (or a first error) creates a new form; other codes reuse the existing one
        if(form == null || error == 3)
        {
        	form = new Form("Error!");
        }
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Commands from any other screen are ignored, because the listener acts only on the shared
        // form.
        if(!displayable.equals(form)) return;
	    this.clearForm();
	    form.removeCommand(exitCommand);
	    if(command.equals(exitCommand))
	    {
	    	midlet.notifyDestroyed();
	    }
    }

    private void clearForm()
    {

        int numItems = form.size();
        for(int count = 0; count < numItems; count++)form.delete(count);
    }
}
