package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.LoginClient;
import com.lordadex.honeylocation.mobile.request.ServiceException;
import com.lordadex.honeylocation.mobile.request.StringPair;
import com.lordadex.honeylocation.mobile.request.SyncState;
import com.lordadex.honeylocation.mobile.screen.ServerSettingsForm;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

/**
 * Abstract task supporting automatic retry.
 *
 */
public abstract class RetryingTask extends ServiceTask {
	/**
	 * One counter shared by every retry loop of the task. resetRetries restores it.
	 */
	private int retriesLeft;
	private Displayable nextScreen;
	private Displayable fallbackScreen;
	private final Displayable screen;
	
	public abstract void request(SyncState context) throws IOException, ServiceException;
	public abstract String getTitle();

	/**
	 * Creates task for the given midlet and screen.
	 * 
	 * @param midlet midlet instance
	 * @param screen screen to return to when the
	 * 		task is over
	 */
	public RetryingTask(HoneyLocationMIDlet midlet,
			Displayable screen) {
		super(midlet);
		// Because hasRetriesLeft decrements first, 6 allows five attempts per loop.
		retriesLeft = 6;
		this.screen = screen;
	}
	
	/**
	 * A screen set by the task overrides the issuing screen.
	 */
	public final Displayable getScreen() {
		if (nextScreen == null)
			return screen;
		return nextScreen;
	}
	
	/**
	 * Up to three calls to request. A ServiceException ends at once. Other failures are retried
	 * and reported only after the third.
	 */
	public void run() {
		for (int index = 0; index < 3; index++) {
			try {
				request(getMidlet().getSyncState());
				break;
			} catch (ServiceException e) {
				getMidlet().setLabel("CA1: " + e.getMessage());
				StringPair message;
				// Code 0 opens the server settings form, which returns to the fallback screen if
				// set, otherwise the issuing screen.
				if (e.getCode() == 0) {
					ResourceStore store = ResourceStore.getInstance();
					if (fallbackScreen == null) {
						Displayable alert = new ServerSettingsForm(store.getText(36), getMidlet(),
								screen);
						nextScreen = alert;
					} else {
						Displayable alert = new ServerSettingsForm(store.getText(36), getMidlet(),
								fallbackScreen);
						nextScreen = alert;
					}
					String title = store.getText(78);
					message = LoginClient.createResult(title, e.getMessage(),
							store.getText(90));
				} else if (e.getCode() == 6) {
					// Code 6 reports the message but leaves the next screen unchanged.
					message = LoginClient.createResult(getTitle(), e.getMessage(), null);
				} else {
					message = LoginClient.createResult(getTitle(), e.getMessage(), null);
					if (fallbackScreen != null)
						nextScreen = fallbackScreen;
				}
				setCallback(message);
				break;
			} catch (IOException e) {
				getMidlet().setLabel("CA2: " + e.getMessage());
				if (index == 2) {
					if (fallbackScreen != null)
						nextScreen = fallbackScreen;
					ResourceStore store = ResourceStore.getInstance();
					String label = getTitle();
					StringPair message = LoginClient.createResult(label, store.getText(85),
							null);
					setCallback(message);
				}
			} catch (Throwable e) {
				getMidlet().setLabel("CA3: " + e.getMessage());
				if (index == 2) {
					if (fallbackScreen != null)
						nextScreen = fallbackScreen;
					ResourceStore store = ResourceStore.getInstance();
					String label = getTitle();
					StringPair message = LoginClient.createResult(label, store.getText(75),
							null);
					setCallback(message);
				}
			}
			// A 150 ms pause separates attempts. The interrupt is ignored.
			if (index < 2) {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * Reports a generic error and moves to the fallback screen when one is set.
	 */
	protected final void showError() {
		ResourceStore store = ResourceStore.getInstance();
		String title = getTitle();
		StringPair message = LoginClient.createResult(title, store.getText(89), null);
		if (fallbackScreen != null)
			nextScreen = fallbackScreen;
		setCallback(message);
	}
	
	/**
	 * Checks if the task has any retries left.
	 * 
	 * @return true if there is at least one
	 * 		more retry, false otherwise
	 */
	protected final boolean hasRetriesLeft() {
		// Starting from 6, the counter returns true at 5, 4, 3, 2 and 1, then false at 0 and on
		// every later call.
		retriesLeft--;
		if (retriesLeft > 0)
			return true;
		return false;
	}
	
	/**
	 * Resets the number of retries left.
	 */
	protected final void resetRetries() {
		retriesLeft = 6;
	}
	
	protected final void setNextScreen(Displayable screen) {
		nextScreen = screen;
	}
	
	public final void setFallbackScreen(Displayable screen) {
		this.fallbackScreen = screen;
	}
}
