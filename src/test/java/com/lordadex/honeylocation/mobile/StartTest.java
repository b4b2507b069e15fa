package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screens.SplashCanvas;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Startup shows the splash and then the position screen with a fix. Exiting while logged in also
 * logs out on the server.
 */
public class StartTest {
    @Test
    public void startShowsSplashThenPositionAndExitLogsOut() throws Exception {
        HoneyLocationMIDlet midlet = Phone.start();
        Phone.waitFor(SplashCanvas.class, 2000);
        MainCanvas main = Phone.waitFor(MainCanvas.class, 5000);
        // A first start defaults the language to "eng".
        assertEquals("eng", LocationStore.getInstance().loadConfString(1));
        Phone.waitUntil("a fix on the screen", () -> midlet.getPointsA().getFixTime() > 0);

        Phone.logIn();
        Phone.waitFor(MainCanvas.class);
        assertEquals(true, Phone.server.isPhoneLoggedIn("demo"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.pressGame(Canvas.FIRE);
        Phone.waitUntil("logged out", () -> !Phone.server.isPhoneLoggedIn("demo"));
        // After exiting, no MIDlet context is left.
        assertSame(null, MIDletBridge.getMIDletContext(midlet));
    }
}
