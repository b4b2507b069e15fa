package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class SplashTimeoutTask implements Runnable {
    private final HoneyLocationMIDlet midlet;
    private final SplashCanvas target;

    SplashTimeoutTask(SplashCanvas target, HoneyLocationMIDlet midlet) {
        this.target = target;
        this.midlet = midlet;
    }

    public final void run() {
        // Sleep for a little while
        try {
            // An interrupt ends the wait early and still proceeds to the check.
            Thread.sleep(900);
        } catch (InterruptedException ie) {
            // Ignore this error
            ie.toString();
        }

        // Check that the splash canvas is still active
        Display d = Display.getDisplay(this.midlet);
        Displayable sp = d.getCurrent();
        // Exact class match, not the target instance, so a subclass never counts; skips the
        // simulated key press when the splash has already been left during the wait.
        if(sp.getClass().equals(SplashCanvas.class)) {
            // Act as if a key was pressed on the splash canvas
            target.keyPressed(0);
        }
    }
}
