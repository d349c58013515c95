package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DeviceCheck
{
	// 0 when the device can run the game, else the reason it can't
	public static int check(MIDlet midlet)
	{
		String profiles = System.getProperty("microedition.profiles");
		if (profiles == null || profiles.indexOf("MIDP-2.") == -1)
		{
			return 1;
		}
		if (!Display.getDisplay(midlet).isColor())
		{
			return 2;
		}
		return 0;
	}
}
