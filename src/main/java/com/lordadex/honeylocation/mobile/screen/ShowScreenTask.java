/*
 * Runnable that, through the settings form's midlet, creates the main canvas and shows it, then
 * shows a main menu built around that same canvas.
 */
package com.lordadex.honeylocation.mobile.screen;

final class ShowScreenTask implements Runnable {

	private final SettingsForm app;

	ShowScreenTask(SettingsForm startApp) {
		app = startApp;
	}

	public final void run() {
		MainCanvas secondScreen = new MainCanvas(SettingsForm.getMidlet(app));
		SettingsForm.getMidlet(app).getDisplay().setCurrent(secondScreen);

		// The menu is made current right after the canvas, so the menu is the screen left visible.
		MainMenuScreen temp = new MainMenuScreen(SettingsForm.getMidlet(app), secondScreen);
		SettingsForm.getMidlet(app).getDisplay().setCurrent(temp);
	}

}
