/*
 * Shuts the application down when an exit, OK or cancel command fires, reaching the owner through
 * the stored ErrorAlertTask.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ExitCommandListener implements CommandListener
{
	private final ErrorAlertTask owner;

	ExitCommandListener(ErrorAlertTask errorAlertTask)
	{
		owner = errorAlertTask;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		int type;
		// Types 7, 4 and 3 are MIDP's EXIT, OK and CANCEL; other commands do nothing.
		if((type = command.getCommandType()) == 7 || type == 4 || type == 3)
			ErrorAlertTask.getOwner(owner).destroyApp(false);
	}
}
