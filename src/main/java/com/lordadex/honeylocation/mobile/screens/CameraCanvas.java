package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera viewfinder. If no player can be opened or shown, an ErrorScreen is kept and painted
 * instead, and the player is released.
 */
public final class CameraCanvas extends Canvas {
    private Player player;
    private VideoControl videoControl;
    private ErrorScreen errorScreen;
    private Displayable back;
    private HoneyLocationMIDlet midlet;

    public CameraCanvas(HoneyLocationMIDlet midlet, Displayable back) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.back = back;

        try {
            // Try the most specific capture locators first
            String prefix = "capture://";
            // openPlayer leaves player null on failure, so each later locator is tried only while
            // none has opened.
            if (this.player == null) this.openPlayer(prefix + "image");
            if (this.player == null) this.openPlayer(prefix + "video");
            if (this.player == null) this.openPlayer(prefix + "devcam0");
            if (this.player == null) this.openPlayer(prefix + "devcam1");
            if (this.player == null) this.openPlayer(prefix + "audio_video");

            // Try each content type supporting "video" or "image"
            String[] types;
            // Fallback: build locators from the supported capture content types mentioning video
            // or image. The first one that opens wins.
            if (this.player == null && (types = Manager.getSupportedContentTypes("capture")) != null) {
                for(int i1 = 0; i1 < types.length; i1++) {
                    if ((types[i1].indexOf("video") != -1 || types[i1].indexOf("image") != -1)
                            && this.player == null) {
                        this.openPlayer(prefix + types[i1]);
                    }
                }
            }

            if (this.player == null) {
                // Camera is not supported
                ResourceStore rs = ResourceStore.getInstance();
                this.errorScreen = new ErrorScreen(rs.getText(98), rs.getText(94), null, this.midlet, this.back);
            } else {
                // Initialize the video control
                this.videoControl = (VideoControl)this.player.getControl("VideoControl");

                // Start the player
                this.player.start();
            }

        } catch(Throwable th) {
            // Any failure, including player.start, ends in the same error screen. The tagged
            // message goes to the MIDlet label.
            this.midlet.setLabel("CAM1: " + th.getMessage());
            ResourceStore rs = ResourceStore.getInstance();
            this.errorScreen = new ErrorScreen(rs.getText(98), rs.getText(94), null, this.midlet, this.back);
        }

        if (this.errorScreen == null) {
            // Add the video item to this canvas
            this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

            // Try a sized video region
            try {
                // Leaves a 2-pixel border and keeps the bottom rows clear for the soft key labels
                // drawn in paint.
                this.videoControl.setDisplayLocation(2, 2);
                this.videoControl.setDisplaySize(this.getWidth() - 4, this.getHeight() - 25);
            } catch (Throwable th) {
                // Fall back to full screen
                try {
                    // Used only if the sized region is refused. If this fails too, a different
                    // error text (99) is shown.
                    this.videoControl.setDisplayFullScreen(true);
                } catch(Throwable th2) {
                    this.midlet.setLabel("CAM3: " + th.getMessage() + " :: " + th2.getMessage());
                    ResourceStore rs = ResourceStore.getInstance();
                    this.errorScreen = new ErrorScreen(rs.getText(98), rs.getText(99), null, this.midlet, this.back);
                }
            }

            // Don't keep alive if there was an error setting the display parameters
            if (this.errorScreen != null) {
                // The camera is not held while the error screen is showing.
                this.releasePlayer();
            } else {
                // Make visible
                this.videoControl.setVisible(true);
            }
        } else {
            // Don't keep alive if there was an error getting the player
            this.releasePlayer();
        }
    }

    /**
     * Open the player for the specified locator if possible
     *
     * @param locator URL for the player
     */
    private void openPlayer(String locator) {
        // realize and prefetch happen here so failures surface per locator. Any exception closes
        // the partly opened player and nulls it, letting the caller try the next one.
        try {
            this.player = Manager.createPlayer(locator);
            if (this.player != null) {
                this.player.realize();
                this.player.prefetch();
            }
        } catch (Exception ex) {
            this.midlet.setLabel("CAM2: " + locator + " :: " + ex.getMessage());
            this.releasePlayer();
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    public final void paint(Graphics g) {
        // Fills the background and draws the soft key labels. The video region set up in the
        // constructor sits over the fill.
        if (this.errorScreen == null) {
            // Draw area for text controls
            g.setColor(0x0FFFAF00);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

            // Write the softkey label in the label bar
            ResourceStore rs = ResourceStore.getInstance();
            String sk1 = rs.getText(112);
            // Bottom anchor that centres the label text vertically in the 25-pixel bottom bar.
            int yLabel = this.getHeight() - (25 - g.getFont().getHeight()) / 2;

            g.drawString(sk1, this.getWidth() - 1, yLabel, Graphics.RIGHT|Graphics.BOTTOM);

            sk1 = rs.getText(43);
            g.drawString(sk1, 1, yLabel, Graphics.LEFT|Graphics.BOTTOM);

        } else {
            // Display the error screen
            this.errorScreen.paint(g);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    public final void keyPressed(int keyCode) {
        // One action per press until the key is released. Left keys go back, while right keys and
        // FIRE capture, or go back when the error screen is shown.
        InputTimeout iTo = InputTimeout.getInstance();
        if (iTo.isKeyIdle()) {
            iTo.markKeyPressed();
            int action = -1;
            try {
                action = this.getGameAction(keyCode);
            } catch(RuntimeException rte) {
                // Some devices throw an exception
            }

            // Check for back key
            if (keyCode == -6 || keyCode == -21 || action == Canvas.LEFT) {
                this.goBack();
            } else if (keyCode == -7 || keyCode == -22 || action == Canvas.RIGHT
                        || action == Canvas.FIRE) {
                // Check for right action key
                this.handleRightAction();
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyReleased(int)
     */
    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        InputTimeout iTo = InputTimeout.getInstance();
        iTo.clearKey();
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
     */
    protected final void pointerPressed(int x, int y) {
        InputTimeout iTo = InputTimeout.getInstance();
        if (iTo.isPointerIdle()) {
            // Taps in the bottom 50 pixels act by position: the left 40% goes back and the right
            // 40% captures. The middle 20% and the rest of the screen are ignored.
            iTo.markPointerPressed();
            // Check for back action
            if (x < this.getWidth() * 0.40f && y > this.getHeight() - 50) {
                // Go back
                this.goBack();
            } else if (x > this.getWidth() * 0.60f && y > this.getHeight() - 50) {
                // Handle action
                this.handleRightAction();
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#pointerReleased(int, int)
     */
    protected final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        InputTimeout iTo = InputTimeout.getInstance();
        iTo.clearPointer();
    }

    /**
     * Handle the request to capture the current screen
     */
    private void handleRightAction() {
        // With the error screen showing, the right action also returns.
        if (this.errorScreen == null) {
            // Take the snapshot on a separate thread
            Thread t = new Thread(new SnapshotTask(this));
            t.start();
        } else {
            // Error message screen is displayed, so just go back
            this.goBack();
        }
    }

    /**
     * Return to the calling screen
     */
    private void goBack() {
        // Go back to the calling screen
        this.midlet.getDisplay().setCurrent(this.back);

        // Close the player
        this.releasePlayer();
    }

    /**
     * Release the player
     */
    private void releasePlayer() {
        // Repeated calls only clear videoControl again.
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        this.videoControl = null;
    }

    static HoneyLocationMIDlet getMidlet(CameraCanvas canvas) {
        return canvas.midlet;
    }

    static Displayable getReturnScreen(CameraCanvas canvas) {
        return canvas.back;
    }

    static void releaseOf(CameraCanvas canvas) {
        canvas.releasePlayer();
    }

    static VideoControl getVideoControl(CameraCanvas canvas) {
        return canvas.videoControl;
    }

    /**
     * Pick from a space separated encoding list the entry whose width is the
     * largest below 800, or the closest at or above 800.
     *
     * @param encodingList list of encodings
     * @return the chosen encoding, or null if none has a width and a height
     */
    public static String selectLargestEncoding(String encodingList) {
        // Select the encoding with the best width and height
        String enc = null;
        // A blank list gives null.
        if (HoneyLocationMIDlet.isBlank(encodingList)) return enc;
        int max_width = -1, max_height = -1;
        try {
            // Entries are separated by spaces, for example "encoding=jpeg&width=640&height=480".
            // Each pass cuts the first entry off the remaining list.
            int iEnc = encodingList.indexOf("encoding");
            while(encodingList != null && iEnc != -1) {
                int i2 = encodingList.indexOf(' ');
                // Get the encoding and the rest of the string
                String str2i = encodingList;
                if (i2 != -1) {
                    str2i = encodingList.substring(iEnc, i2);
                    encodingList = encodingList.substring(i2 + 1);
                } else {
                    // No remaining encoding list
                    encodingList = null;
                }
                str2i = str2i.trim();

                // Select the encoding with the largest size
                int width = -1, height = -1;
                int iWidth = str2i.indexOf("width");
                // An entry without width or height is kept only as a first candidate. The final
                // check still gives null unless some entry had both.
                if (iWidth == -1) {
                    // No width field, pick the first item
                    if (enc == null) {
                        enc = str2i;
                    }
                    continue;
                } else {
                    // Get the width
                    int ampWidthIndex = str2i.substring(iWidth).indexOf('&');
                    // The value runs from the first '=' after the key to the next '&', or to the
                    // end of the entry.
                    if (ampWidthIndex == -1) {
                        width = Integer
                                .parseInt(str2i.substring(iWidth
                                        + str2i.substring(iWidth).indexOf('=') + 1));
                    } else {
                        width = Integer.parseInt(str2i.substring(iWidth
                                + str2i.substring(iWidth).indexOf('=') + 1, iWidth + ampWidthIndex));
                    }

                    // Get the height
                    int iHeight = str2i.indexOf("height");
                    if (iHeight == -1) {
                        // No height field, pick the first item
                        if (enc == null) {
                            enc = str2i;
                        }
                        continue;
                    } else {
                        int ampHeightIndex = str2i.substring(iHeight)
                                .indexOf('&');
                        if (ampHeightIndex == -1) {
                            // Height is at the end of the field
                            height = Integer
                                    .parseInt(str2i.substring(iHeight
                                            + str2i.substring(iHeight).indexOf('=')
                                            + 1));
                        } else {
                            // Height is not the last field
                            height = Integer
                                    .parseInt(str2i
                                            .substring(
                                                    iHeight
                                                            + str2i
                                                                    .substring(iHeight)
                                                                    .indexOf('=')
                                                            + 1, iHeight + ampHeightIndex));
                        }
                    }
                }
                // Decide if this is a better encoding
                if ((max_width < 800 && width >= max_width)
                        || (max_width >= 800 && width >= 800 && (max_width - 800) > (width - 800))) {
                    // The widest entry below 800 wins, with ties going to the later one. Once one
                    // reaches 800, only a width at or above 800 closer to it replaces it. For
                    // example, 640, 1024, 800, 1280 selects 800.
                    enc = str2i;
                    max_width = width;
                    max_height = height;
                }
                if (encodingList != null) {
                    iEnc = encodingList.indexOf("encoding");
                }
            }
        } catch (Throwable th) {
            // Problem parsing encoding
            enc = null;
        }
        // Non-numeric values make the whole list give null through the catch. So does a list with
        // no entry giving both dimensions.
        if (max_width == -1 || max_height == -1) {
            enc = null;
        }
        return enc;
    }

    /**
     * "jpeg" is tested before "jpg". A null or blank type, or anything else, gives "png". For
     * example, "image/jpeg" gives "jpeg".
     */
    public static String imageFileExtension(String contentType) {
        // Determine the file extension
        String p = "png";
        if (!HoneyLocationMIDlet.isBlank(contentType)) {
            if (contentType.indexOf("jpeg") != -1) {
                p = "jpeg";
            } else if (contentType.indexOf("jpg") != -1) {
                p = "jpg";
            }
        }
        return p;
    }
}
