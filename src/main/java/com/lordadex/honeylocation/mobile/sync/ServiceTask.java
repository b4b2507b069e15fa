/*
 * Base for background tasks that report to a MIDlet. It carries a running flag that starts true,
 * an optional callback and label, and the screen and animator that attach links to it. Subclasses
 * supply run, their screen and cancellation.
 */
package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.request.StringPair;
import com.lordadex.honeylocation.mobile.screens.BaseCanvas;
import com.lordadex.honeylocation.mobile.screens.ImageAnimator;

import javax.microedition.lcdui.Displayable;

public abstract class ServiceTask implements Runnable {
	private StringPair callback;
	private String label;
	private BaseCanvas screen;
	private ImageAnimator session;
	private boolean running;
	private final HoneyLocationMIDlet midlet;
	
	public abstract Displayable getScreen();
	public abstract void cancel();
	
	/**
	 * attach must have been called first, because this dereferences both the screen and the
	 * animator; after this, isRunning returns false.
	 */
	public final void stop() {
		screen.stopRefresh();
		session.stop();
		running = false;
	}
	
	public final void attach(BaseCanvas screen, ImageAnimator session) {
		this.screen = screen;
		this.session = session;		
	}
	
	public ServiceTask(HoneyLocationMIDlet midlet) {
		this.midlet = midlet;
		running = true;
	}
	
	public final HoneyLocationMIDlet getMidlet() {
		return midlet;
	}

	public final boolean isRunning() {
		return running;
	}
	
	public final StringPair getCallback() {
		return callback;
	}
	
	public final void setCallback(StringPair callback) {
		this.callback = callback;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}
}
