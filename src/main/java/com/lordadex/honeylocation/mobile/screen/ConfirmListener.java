package com.lordadex.honeylocation.mobile.screen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Handles the answer to the cancel confirmation shown by a loading screen.
 */
final class ConfirmListener implements CommandListener {
	
	/** The ok command. */
	private final Command okCommand;
	
	/** The cancel command. */
	private final Command cancelCommand;
	
	/** The loading screen. */
	private final LoadingScreen loadingScreen;
	
	/** The screen. */
	private final LoadingScreen screen;

	/**
	 * Instantiates a new confirm listener.
	 *
	 * @param aScreen the a screen
	 * @param ok the ok
	 * @param cancel the cancel
	 * @param loading the loading
	 */
	ConfirmListener(final LoadingScreen aScreen, final Command ok, final Command cancel,
			final LoadingScreen loading) {
		this.screen = aScreen;
		this.okCommand = ok;
		this.cancelCommand = cancel;
		this.loadingScreen = loading;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void commandAction(final Command c, final Displayable d) {
		// Commands are compared by identity, so they must be the same instances that were added to
		// the dialog. OK cancels the session and leaves to the screen's parent. Cancel goes back
		// to the loading screen and lets the task keep running.
		if (c == this.okCommand) {
			LoadingScreen.getSession(this.screen).cancel();
			this.screen.getMidlet().getDisplay().setCurrent(this.screen.getParent());
		} else if (c == this.cancelCommand) {
			this.screen.getMidlet().getDisplay().setCurrent(this.loadingScreen);
		}
	}
}
