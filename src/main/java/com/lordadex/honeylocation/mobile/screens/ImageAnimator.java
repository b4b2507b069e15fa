package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the frames prefix1.png to prefix5.png on its own thread, then plays them back and forth,
 * redrawing the canvas about every 300 ms until stop().
 */
public final class ImageAnimator implements Runnable {
    private final Image[] frames;
    private int frameIndex;
    private final int frameDelay;
    private boolean forward = true;
    private volatile Thread thread = null;
    private final BaseCanvas canvas;
    private final String framePrefix;
    private double scale;


    public ImageAnimator(String framePrefix, int frameCount, int delay, double scale, BaseCanvas canvas) {
        this.framePrefix = framePrefix;
        this.frameDelay = 300;
        this.scale = scale;
        this.canvas = canvas;
        this.frames = new Image[5];
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final Image getCurrentFrame() {
        // This returns null until the frame has loaded, or if it failed to load; callers must
        // check.
        return this.frames[this.frameIndex];
    }

    public final void run() {
        int index;
        for(index = 1; index < this.frames.length + 1; ++index) {
            InputStream stream = this.getClass().getResourceAsStream(this.framePrefix + index + ".png");

            try {
                this.frames[index - 1] = Image.createImage(stream);
                // The prefix is compared by reference. It matches the interned literal "/wait"
                // passed by FormDisplay, and only such frames are scaled down.
                if(this.scale < 1.0D && this.framePrefix == "/wait") {
                    this.frames[index - 1] = HoneyLocationMIDlet.resizeImage(this.frames[index - 1], (int)((double)this.frames[index - 1].getWidth() * this.scale), (int)((double)this.frames[index - 1].getHeight() * this.scale));
                }
            } catch (IOException e) {
                ;
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    ;
                }
            }
        }

        Thread current = Thread.currentThread();

        try {
            // stop() clears the thread field, and the loop ends at the next check.
            while(this.thread != null && current == this.thread) {
                long startTime = System.currentTimeMillis();
                // frames run forwards to the last one, then backwards to the first
                if(this.forward) {
                    this.frameIndex++;
                } else {
                    this.frameIndex--;
                }
                // With 5 frames the index runs 0 1 2 3 4 3 2 1 0 1 and so on; reaching 5 goes back
                // to 3, and -1 goes to 1.
                if(this.frameIndex == this.frames.length) {
                    this.frameIndex -= 2;
                    this.forward = false;
                } else if(this.frameIndex < 0) {
                    this.frameIndex = 1;
                    this.forward = true;
                }

                // No redraw happens while the canvas is scrolling.
                if(!this.canvas.isScrolling()) {
                    // The thread is checked again before each call, so a stop in between skips the
                    // drawing.
                    if(this.thread != null && this.canvas.isShown()) {
                        this.canvas.updateContent();
                    }

                    if(this.thread != null && this.canvas.isShown()) {
                        this.canvas.repaint();
                    }
                }

                long elapsed = System.currentTimeMillis() - startTime;
                // The sleep makes up the rest of the 300 ms: 120 ms of drawing leaves a 180 ms
                // wait. Nothing notifies, so stop() takes effect after the wait.
                if(elapsed < (long)this.frameDelay) {
                    synchronized(this) {
                        this.wait((long)this.frameDelay - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }

            return;
        } catch (InterruptedException e) {
;
        }
    }

    public final synchronized void stop() {
        this.thread = null;
    }
}
