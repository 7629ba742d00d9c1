/*
 * Builds and shows a modal error alert carrying localized string 3, stacked over whatever screen
 * is current, and attaches an exit command listener built around this task.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/** Shows an error alert. */
final class ErrorAlertTask implements Runnable {

	/** Owning MIDlet. */
	private final HeyFish owner;
	private final Display display;
	
	ErrorAlertTask(final HeyFish owner, final Display display) {
		this.owner = owner;
		this.display = display;
	}
	
	public final void run() {
		final String msg = LocaleStrings.get(3);
		final Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
		// FOREVER keeps the alert up until the user dismisses it, so the command listener stays
		// reachable.
		alert.setTimeout(Alert.FOREVER);
		
		/* Return to the previously set screen after the alert. */
		if (this.display.getCurrent() != null) {
			this.display.setCurrent(alert, this.display.getCurrent());
		} else {
			this.display.setCurrent(alert);
		}

		alert.setCommandListener(new ExitCommandListener(this));
	}
	
	/**
	 * Static accessor letting code that holds only the task reach the owning MIDlet.
	 */
	static HeyFish getOwner(final ErrorAlertTask instance) {
		return instance.owner;
	}
	
}
