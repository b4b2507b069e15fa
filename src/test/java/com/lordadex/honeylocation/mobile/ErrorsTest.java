package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screens.ErrorScreen;
import com.lordadex.honeylocation.mobile.screens.FormDisplay;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ErrorsTest {
    @Test
    public void failedRequestShowsMessageAndRunningOneIsCancelled() throws Exception {
        Phone.start();
        // Saved so that finally can restore it. The MIDlet and server are shared by every test in
        // the JVM.
        String port = System.getProperty("https.proxyPort");
        Phone.waitFor(MainCanvas.class);
        Phone.press(Phone.RIGHT_SOFT);
        MainMenuScreen menu = Phone.waitFor(MainMenuScreen.class);

        // nothing answers: the message screen shows over the menu
        System.setProperty("https.proxyPort", "1");
        Phone.select(4);
        ErrorScreen error = Phone.waitFor(ErrorScreen.class);
        assertEquals(Phone.text(85), Phone.field(error, "detail", String.class));
        Phone.press(Phone.LEFT_SOFT);
        assertSame(menu, Phone.waitFor(MainMenuScreen.class));

        // a server that never answers: the wait screen asks and cancels
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            Phone.select(4);
            Phone.waitFor(FormDisplay.class);
            // FIRE on the wait screen asks whether to cancel, and the text 55 command confirms.
            Phone.pressGame(Canvas.FIRE);
            Phone.waitFor(Alert.class);
            Phone.command(Phone.text(55));
            assertSame(menu, Phone.waitFor(MainMenuScreen.class));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // After a second the menu still shows, so the cancelled request put up no late screen.
        Thread.sleep(1000);
        assertSame(menu, Phone.current());
    }
}
