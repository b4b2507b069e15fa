package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;

import com.lordadex.honeylocation.mobile.screens.CameraCanvas;
import com.lordadex.honeylocation.mobile.screens.FeedbackForm;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

import honeyserver.HoneyServer;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class CameraTest {
    @Test
    public void snapshotIsNamedAndUploadedAndAFailedOneLater() throws Exception {
        HoneyLocationMIDlet midlet = Phone.start();
        midlet.setTimeoutSeconds(1);
        Phone.logIn();
        HoneyServer.Account demo = Phone.server.account("demo");
        takePicture("bridge");
        Phone.waitUntil("picture uploaded", () -> demo.pictures.size() == 1);
        assertEquals("bridge", demo.pictures.get(0).name);
        assertEquals("HoneyLocation0.png", demo.pictures.get(0).fileName);
        Phone.waitUntil("picture index counted", () -> LocationStore.getInstance().loadConfInt(11).intValue() == 1);

        // no server: the picture is saved to a file and uploaded once it answers
        midlet.setTrackingEnabled(false);
        Thread.sleep(2000);
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "1");
        takePicture("tower");
        Phone.waitUntil("picture saved", () -> LocationStore.getInstance().countPictures() == 1);
        System.setProperty("https.proxyPort", port);
        midlet.setTrackingEnabled(true);
        Phone.waitUntil("saved picture uploaded", () -> demo.pictures.size() == 2);
        assertEquals("tower", demo.pictures.get(1).name);
        Phone.waitUntil("saved picture removed", () -> LocationStore.getInstance().countPictures() == 0);
    }

    private static void takePicture(String name) throws Exception {
        if (!(Phone.current() instanceof MainMenuScreen)) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitFor(MainMenuScreen.class);
        Phone.select(1);
        Phone.waitFor(CameraCanvas.class);
        Phone.press(Phone.RIGHT_SOFT);
        FeedbackForm form = Phone.waitFor(FeedbackForm.class);
        Phone.field(form, "nameField", TextField.class).setString(name);
        Phone.command(Phone.text(44));
    }
}
