/*
 * Stand-in for a phone camera's capture Player and its VideoControl: a
 * snapshot is a generated picture of the width and height the settings ask
 * for (640x480 when they name none), in PNG or, for "encoding=jpeg", JPEG.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {
    private final String contentType;
    private int state = UNREALIZED;
    private int shots;

    CapturePlayer(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == CLOSED)
            throw new MediaException("Player is closed");
        int width = 640, height = 480;
        String format = "png";
        if (imageType != null) {
            for (String part : imageType.split("&")) {
                String[] kv = part.split("=", 2);
                if (kv.length < 2)
                    continue;
                try {
                    if (kv[0].trim().equals("width"))
                        width = Integer.parseInt(kv[1].trim());
                    else if (kv[0].trim().equals("height"))
                        height = Integer.parseInt(kv[1].trim());
                } catch (NumberFormatException e) {
                    throw new MediaException("Bad " + kv[0] + ": " + kv[1]);
                }
                if (kv[0].trim().equals("encoding") && kv[1].contains("jp"))
                    format = "jpeg";
            }
        }
        if (width <= 0 || height <= 0 || width > 4000 || height > 4000)
            throw new MediaException("Unsupported size " + width + "x" + height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x335577 + 0x101010 * (shots++ % 8)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString("Honey Location camera " + new java.util.Date(), 10, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * Returns null for every mode, whereas a JSR-135 VideoControl returns a display object for the
     * GUI primitive mode.
     */
    public Object initDisplayMode(int mode, Object arg) { return null; }
    public void setDisplayLocation(int x, int y) { }
    public void setDisplaySize(int width, int height) { }
    public void setDisplayFullScreen(boolean fullScreenMode) { }
    public void setVisible(boolean visible) { }

    public void realize() { if (state == UNREALIZED) state = REALIZED; }
    public void prefetch() { realize(); if (state == REALIZED) state = PREFETCHED; }
    /**
     * JSR-135 throws IllegalStateException on a closed Player, but here start after close sets
     * STARTED again.
     */
    public void start() { prefetch(); state = STARTED; }
    public void stop() { if (state == STARTED) state = PREFETCHED; }
    public void deallocate() { }
    public void close() { state = CLOSED; }
    public long setMediaTime(long now) { return 0; }
    public long getMediaTime() { return TIME_UNKNOWN; }
    public int getState() { return state; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return contentType; }
    public void setLoopCount(int count) { }
    /**
     * Listeners are ignored, so no PlayerListener events are ever sent, unlike JSR-135.
     */
    public void addPlayerListener(PlayerListener listener) { }
    public void removePlayerListener(PlayerListener listener) { }
    public Control[] getControls() { return new Control[] {this}; }
    /**
     * JSR-135 throws IllegalStateException here while unrealized or closed, but this stub answers
     * in any state.
     */
    public Control getControl(String controlType) {
        return controlType.endsWith("VideoControl") ? this : null;
    }
}
