package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.request.ScreenTask;
import com.lordadex.honeylocation.mobile.request.StringPair;

import javax.microedition.lcdui.Displayable;

/**
 * The Class LoadTask.
 */
final class LoadTask implements Runnable {
	
	/** The owner. */
	private final LoadingScreen owner;
	
	/** The session. */
	private final ScreenTask session;
	
	/** The screen. */
	private final LoadingScreen screen;
	
	/**
	 * Instantiates a new load task.
	 *
	 * @param owner the owner
	 * @param request the request
	 * @param resultScreen the result screen
	 */
	LoadTask(final LoadingScreen owner, final ScreenTask request, final LoadingScreen resultScreen) {
		this.owner = owner;
		this.session = request;
		this.screen = resultScreen;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		try {
			this.session.attach(this.screen, LoadingScreen.getSpinner(this.owner));
			this.session.run();
		} finally {
			// Leave the loading screen even if the task failed.
			if (this.session.isRunning()) {
				this.session.stop();
				final Displayable displayed = this.session.getScreen();
				
				final StringPair payload = this.session.getPayload();
				// With a payload, a message screen is shown that leads on to the session's screen.
				if (payload != null) {
					this.owner.getMidlet().showMessageScreen(payload, displayed);
				} else {
					this.owner.getMidlet().getDisplay().setCurrent(displayed);
				}
				
				// Ticks the target canvas so it redraws right away.
				if (displayed instanceof AnimatedCanvas) {
					final AnimatedCanvas canvas = (AnimatedCanvas) displayed;
					canvas.tick();
				}
			}
		}
	}
	
}
