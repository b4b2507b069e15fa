/*
 * Base for background work tied to a loading screen: a subclass supplies run(), getScreen() and
 * cancel(), while this class carries the owning MIDlet, a label, a StringPair payload and a
 * running flag that starts true. attach() must be called before stop(), because stop() halts the
 * attached canvas and image directly and only then clears the flag that isRunning() reports.
 */
package com.lordadex.honeylocation.mobile.request;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.screen.AnimatedCanvas;
import com.lordadex.honeylocation.mobile.screen.AnimatedImage;

import javax.microedition.lcdui.Displayable;

public abstract class ScreenTask implements Runnable {
    
    private String label;
    private final HoneyLocationMIDlet midlet;
    private boolean running;
    private StringPair payload;
    private AnimatedCanvas host;
    private AnimatedImage screenRef;
    
    public ScreenTask(HoneyLocationMIDlet midlet) {
        this.midlet = midlet;
        running = true;
    }
    
    /**
     * Running is cleared last, so a loop polling isRunning() sees false only after both animations
     * have been told to stop.
     */
    public final void stop() {
        host.stop();
        // Also stop the AnimatedImage thread.
        screenRef.stop();
        running = false;
    }
    
    public final void attach(AnimatedCanvas host, AnimatedImage screenRef) {
        this.host = host;
        this.screenRef = screenRef;
    }
    
    public abstract Displayable getScreen();
    
    public abstract void cancel();
    
    public final HoneyLocationMIDlet getMidlet() {
        return midlet;
    }
    
    public final boolean isRunning() {
        return running;
    }
    
    public final StringPair getPayload() {
        return payload;
    }
    
    public final void setPayload(StringPair payload) {
        this.payload = payload;
    }
    
    public final String getLabel() {
        return label;
    }
    
    public final void setLabel(String label) {
        this.label = label;
    }
}
