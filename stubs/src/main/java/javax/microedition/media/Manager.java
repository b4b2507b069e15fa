/*
 * Stand-in for a phone camera's JSR-135 Manager. It comes before
 * MicroEmulator's Manager on the classpath and gives the capture Player that
 * Honey Location's camera screen opens; MicroEmulator plays no media for the
 * MIDlet otherwise. Only the members Honey Location calls.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        if ("capture".equals(protocol) && Boolean.getBoolean("supports.video.capture"))
            return new String[] {"image/png", "image/jpeg"};
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null || !locator.startsWith("capture://"))
            throw new MediaException("Only capture is supported: " + locator);
        if (!Boolean.getBoolean("supports.video.capture"))
            throw new MediaException("No camera");
        return new CapturePlayer(locator.substring("capture://".length()));
    }
}
