package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads its frames on a thread of its own, then cycles through them forward and back, asking the
 * target canvas to update and repaint after each step.
 */
public final class AnimatedImage implements Runnable {

    private final Image[] frames;
    private final int frameDelay;
    private final String resourcePrefix;
    private volatile Thread thread;
    private int frameIndex;
    private boolean forward = true;
    private final AnimatedCanvas repaintTarget;
    private double scale;

    public AnimatedImage(String resourcePrefix, int frameCount, int delay,
                         double scale, AnimatedCanvas target) {
        this.resourcePrefix = resourcePrefix;
        frameDelay = 300;
        this.scale = scale;
        repaintTarget = target;
        frames = new Image[5];
        thread = new Thread(this);
        thread.start();
    }

    public final Image currentFrame() {
        return frames[frameIndex];
    }

    /**
     * Frames are loaded first, from resourcePrefix + 1 + ".png" upward into slots 0 onward.
     * Animation starts only after every slot has been tried.
     */
    public final void run() {
        for (int index = 1; index < (frames.length + 1); index++) {
            InputStream input =
                getClass().getResourceAsStream(resourcePrefix + index + ".png");
            try {
                frames[index - 1] = Image.createImage(input);
                // Scaling only ever shrinks. For example, a scale of 0.5 turns a 40x30 frame into
                // 20x15, while a scale of 1.0 or more keeps the native size.
                if (scale < 1.0d && resourcePrefix == "/wait") {
                    frames[index - 1] = HoneyLocationMIDlet.resizeImage(
                        frames[index - 1],
                        (int) (frames[index - 1].getWidth() * scale),
                        (int) (frames[index - 1].getHeight() * scale));
                }
            } catch (IOException e) {

            } finally {
                try {
                    input.close();
                } catch (IOException e) {

                }
            }
        }
        Thread current = Thread.currentThread();
        try {
            // The loop ends once stop() clears the thread field, or once a newer thread has
            // replaced it.
            while ((thread != null) && (current == thread)) {
                long startTime = System.currentTimeMillis();
                if (forward) {
                    this.frameIndex++;
                } else {
                    this.frameIndex--;
                }
                // Ping-pong stepping. With 5 frames the index runs 1,2,3,4,3,2,1,0,1... Reaching 5
                // steps back to 3 and reaching -1 jumps to 1, so the end frames are not shown
                // twice in a row.
                if (this.frameIndex == frames.length) {
                    this.frameIndex -= 2;
                    forward = false;
                } else if (this.frameIndex < 0) {
                    this.frameIndex = 1;
                    forward = true;
                }
                // The thread is checked again before each call, so a stop() that comes in between
                // skips the rest.
                if (!repaintTarget.isActive()) {
                    if ((thread != null) && repaintTarget.isShown()) {
                       repaintTarget.update();
                    }
                    if ((thread != null) && repaintTarget.isShown()) {
                        repaintTarget.repaint();
                    }
                }
                long timePassed = (System.currentTimeMillis() - startTime);
                // Sleeps for what is left of the frame delay, so a step taking 120 ms of 300 waits
                // 180 ms. Waiting on this lets a notify cut the wait short.
                if (timePassed < frameDelay) {
                    // Can wait without losing time?
                    synchronized(this) {
                        wait(frameDelay - timePassed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
	}

    /**
     * The loop sees the cleared field at its next check, up to one frame delay later.
     */
    public final synchronized void stop() {
        thread = null;
    }
}
