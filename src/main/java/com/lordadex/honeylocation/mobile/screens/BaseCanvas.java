package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.request.StringPair;
import com.lordadex.honeylocation.mobile.screen.OptionsForm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for full-screen canvases. paint only copies a prebuilt back buffer, and an optional refresh
 * thread bounces content up and down inside the track.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    private final Displayable parent;
    private final HoneyLocationMIDlet midlet;
    private Image buffer;
    private int scrollPosition;
    private int contentSize;
    private int trackLength;
    private boolean autoScroll = true;
    private StringPair pendingMessage;
    private volatile Thread refreshThread;
    private int scrollMargin;
    private boolean scrolling = true;

    protected BaseCanvas(HoneyLocationMIDlet midlet, Displayable parent) {
        this.setFullScreenMode(true);
        this.parent = parent;
        this.midlet = midlet;
    }

    public abstract void updateContent();

    /**
     * The margin is added to the track length when deciding whether the content already fits.
     */
    public final synchronized void startRefresh(int margin) {
        this.scrollMargin = margin;
        this.refreshThread = new Thread(this);
        this.refreshThread.start();
    }

    /**
     * Clearing the field ends the loop at its next check. The thread is not interrupted, so it may
     * finish a wait of up to 400 ms first.
     */
    public final synchronized void stopRefresh() {
        this.refreshThread = null;
    }

    public void run() {
        Thread current = Thread.currentThread();

            try {
                // A thread exits as soon as it is no longer the current refreshThread, so a
                // restart retires the old one.
                while(this.refreshThread != null && current == this.refreshThread) {
                    long startTime = System.currentTimeMillis();
                    if(this.isShown()) {
                        this.updateScroll();
                    }

                    long elapsed = System.currentTimeMillis() - startTime;
                    // Each cycle lasts about 400 ms. wait releases this monitor so key handlers
                    // can call the synchronized methods meanwhile.
                    if(elapsed < 400L) {
                        synchronized(this) {
                            this.wait(400L - elapsed);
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

    /**
     * Keeps scrollPosition within 0 .. contentSize - trackLength and reverses direction at each
     * end, moving 2 pixels per tick. For example, content 300 and track 220 bounce between 0 and
     * 80.
     */
    protected final synchronized void updateScroll() {
        // content that fits needs no scrolling, so the refresh thread stops
        if(this.contentSize <= this.trackLength + this.scrollMargin) {
            this.scrolling = false;
            this.stopRefresh();
        } else if(this.refreshThread != null) {
            this.scrolling = true;
        }

        // Passing the bottom switches to upward motion. If the content is shorter than the track,
        // this goes negative and the next check resets it to 0.
        if(this.contentSize < this.trackLength + this.scrollPosition) {
            this.autoScroll = false;
            this.scrollPosition = this.contentSize - this.trackLength;
        }

        if(this.scrollPosition < 0) {
            this.autoScroll = true;
            this.scrollPosition = 0;
        }

        if(this.scrolling && this.refreshThread != null) {
            if(this.autoScroll) {
                this.scrollPosition += 2;
            } else {
                this.scrollPosition -= 2;
            }
        }

        this.updateContent();
        if(this.isShown()) {
            this.repaint();
        }

        // A pending message waits until this canvas is visible and is cleared after showing, so it
        // appears once.
        if(this.isShown() && this.pendingMessage != null) {
            this.midlet.showMessageScreen(this.pendingMessage, this);
            this.pendingMessage = null;
        }

    }

    public static int getLineHeight(Font font) {
        // For example, a 16-pixel font gives a 20-pixel line.
        return (int)((float)font.getHeight() * 1.25F);
    }

    public void paint(Graphics graphics) {
        int width = this.getWidth();
        int height = this.getHeight();
        // The buffer is rebuilt when the canvas size differs from the recorded layout or from the
        // measured screen area. setBuffer must have run before the first paint.
        if(width != this.midlet.getLayoutWidth() || height != this.midlet.getLayoutHeight() || width * height != SplashCanvas.getScreenWidth() * SplashCanvas.getScreenHeight()) {
            this.updateContent();
        }

        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 25-pixel bar with the text centred vertically. Content and scroll bars start below it.
     */
    protected static void drawTitleBar(String text, int width, Graphics graphics) {
        graphics.setColor(268414720);
        graphics.fillRect(0, 0, width, 25);
        graphics.setColor(0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString(text, width / 2, (25 - graphics.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    protected final void drawScrollBar(int offset, int colorIndex, int width, Graphics graphics) {
        if(this.contentSize > this.trackLength) {
            byte barWidth = 5;
            graphics.setColor(268414720);
            graphics.fillRect(width - barWidth, 25, barWidth, this.trackLength);
            double ratio;
            // The thumb length is proportional to the visible share. For example, track 200 and
            // content 400 give a thumb of 100, and scroll 100 puts its top at 50.
            int thumbLength = (int)((ratio = (double)this.trackLength / (double)this.contentSize) * (double)this.trackLength);
            if((ratio = (double)this.scrollPosition / (double)this.contentSize) < 0.0D) {
                ratio = 0.0D;
            }

            int thumbTop;
            // Clamped so the thumb never runs past the end of the track.
            if(this.trackLength < (thumbTop = (int)(ratio * (double)this.trackLength)) + thumbLength) {
                thumbTop = this.trackLength - thumbLength;
            }

            graphics.setColor(OptionsForm.tintColors[colorIndex]);
            graphics.fillRect(width - barWidth, thumbTop + 25, barWidth, thumbLength);
        }

    }

    protected static void drawFooter(String leftText, String rightText, int width, int height, Graphics graphics) {
        graphics.setColor(268414720);
        graphics.fillRect(0, height - 25, width, 25);
        graphics.setColor(0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        if(rightText != null) {
            graphics.drawString(rightText, width - 1, height - (25 - graphics.getFont().getHeight()) / 2, Graphics.RIGHT | Graphics.BOTTOM);
        }

        if(leftText != null) {
            graphics.drawString(leftText, 1, height - (25 - graphics.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.BOTTOM);
        }

    }

    /**
     * Comparing areas rather than sides lets a canvas with width and height swapped still count as
     * full screen and record its size. Any other size falls back to the splash-measured height.
     */
    public final int getAdjustedHeight() {
        int width = this.getWidth();
        int height = this.getHeight();
        if(width * height == SplashCanvas.getScreenWidth() * SplashCanvas.getScreenHeight()) {
            if(this.midlet.getLayoutHeight() == 0 || this.midlet.getLayoutHeight() != height) {
                this.midlet.setLayoutHeight(height);
            }

            return height;
        } else {
            return SplashCanvas.getScreenHeight();
        }
    }

    /**
     * Same rule as getAdjustedHeight, applied to the width.
     */
    public final int getAdjustedWidth() {
        int width = this.getWidth();
        int height = this.getHeight();
        if(width * height == SplashCanvas.getScreenWidth() * SplashCanvas.getScreenHeight()) {
            if(this.midlet.getLayoutWidth() == 0 || this.midlet.getLayoutWidth() != width) {
                this.midlet.setLayoutWidth(width);
            }

            return width;
        } else {
            return SplashCanvas.getScreenWidth();
        }
    }

    public final int getScrollPosition() {
        return this.scrollPosition;
    }

    public final void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    public final boolean isScrolling() {
        return this.scrolling;
    }

    public final void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public final int getTrackLength() {
        return this.trackLength;
    }

    public final void setTrackLength(int trackLength) {
        this.trackLength = trackLength;
    }

    public final int getContentSize() {
        return this.contentSize;
    }

    public final void setContentSize(int contentSize) {
        this.contentSize = contentSize;
    }

    public final void setBuffer(Image buffer) {
        this.buffer = buffer;
    }

    /**
     * Has a side effect: a BaseCanvas parent rebuilds its content before being returned.
     */
    public final Displayable getParentScreen() {
        if(this.parent instanceof BaseCanvas) {
            ((BaseCanvas)this.parent).updateContent();
        }

        return this.parent;
    }

    public final HoneyLocationMIDlet getMidlet() {
        return this.midlet;
    }

    public final void setPendingMessage(StringPair pendingMessage) {
        this.pendingMessage = pendingMessage;
    }
}
