/*
 * After a 1.5 second pause, advances the welcome screen by sending it key code 0, but only if the
 * display still shows a WelcomeCanvas; the class check is exact, so a subclass or any other screen
 * leaves things unchanged.
 */
package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class SplashTimer implements Runnable {
    
    private final WelcomeCanvas splash;
    private final HoneyLocationMIDlet midlet;
    
    SplashTimer(WelcomeCanvas splash, HoneyLocationMIDlet midlet) {
        this.splash = splash;
        this.midlet = midlet;
    }
    
    public final void run() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.toString();
        }
        Displayable current = Display.getDisplay(midlet).getCurrent();
        if (current.getClass().equals(WelcomeCanvas.class)) {
            splash.keyPressed(0);
        }
    }
}
