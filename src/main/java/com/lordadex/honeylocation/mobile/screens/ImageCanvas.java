package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.request.ServerRecord;
import com.lordadex.honeylocation.mobile.sync.PictureInfo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map or a picture full screen; a key or a tap opens its menu.
 */
public final class ImageCanvas extends Canvas {
    private final Image image;
    private final ServerRecord record;
    private final PictureInfo picture;
    private final HoneyLocationMIDlet midlet;
    private final Displayable back;

    /**
     * Exactly one of record and picture is set; that choice decides which menu opens.
     */
    public ImageCanvas(Image image, ServerRecord record, HoneyLocationMIDlet midlet,
            Displayable back) {
        this(image, record, null, midlet, back);
    }

    public ImageCanvas(Image image, PictureInfo picture, HoneyLocationMIDlet midlet,
            Displayable back) {
        this(image, null, picture, midlet, back);
    }

    private ImageCanvas(Image image, ServerRecord record, PictureInfo picture,
            HoneyLocationMIDlet midlet, Displayable back) {
        // The image is drawn unscaled at the origin. A larger image is cropped, and paint never
        // clears the area a smaller one leaves.
        this.setFullScreenMode(true);
        this.image = image;
        this.record = record;
        this.picture = picture;
        this.midlet = midlet;
        this.back = back;
    }

    protected final void paint(Graphics g) {
        g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int keyCode) {
        InputTimeout it = InputTimeout.getInstance();
        // Any key or tap opens the menu, but only once per press.
        if (it.isKeyIdle()) {
            it.markKeyPressed();
            this.openMenu();
        }
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        InputTimeout.getInstance().clearKey();
    }

    protected final void pointerPressed(int x, int y) {
        InputTimeout it = InputTimeout.getInstance();
        if (it.isPointerIdle()) {
            it.markPointerPressed();
            this.openMenu();
        }
    }

    protected final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        InputTimeout.getInstance().clearPointer();
    }

    private void openMenu() {
        Displayable menu;
        if (this.record != null) {
            // The menu gets the original back screen and this canvas, so it can return to either.
            menu = new ProfileMenu(this.record, this.back, this.midlet, this);
        } else {
            menu = new DetailMenu(this.picture, this.back, this.midlet, this);
        }
        this.midlet.getDisplay().setCurrent(menu);
    }
}
