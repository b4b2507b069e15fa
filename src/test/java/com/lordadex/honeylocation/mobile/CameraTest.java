package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;

import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.screens.CameraCanvas;
import com.lordadex.honeylocation.mobile.screens.ErrorScreen;
import com.lordadex.honeylocation.mobile.screens.FeedbackForm;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

import honeyserver.HoneyServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class CameraTest {
    @Test
    public void snapshotIsNamedAndUploadedAndAFailedOneLater() throws Exception {
        HoneyLocationMIDlet midlet = Phone.start();
        // Tracking interval of 1, so that an upload follows soon after each picture.
        midlet.setTrackingInterval(1);
        Phone.logIn();
        HoneyServer.Account demo = Phone.server.account("demo");
        takePicture("bridge");
        Phone.waitUntil("picture uploaded", () -> demo.pictures.size() == 1);
        assertEquals("bridge", demo.pictures.get(0).name);
        assertEquals("HoneyLocation0.png", demo.pictures.get(0).fileName);
        // Config int 11 counts the pictures named so far, so it reaches 1 after the first picture.
        Phone.waitUntil("picture index counted", () -> LocationStore.getInstance().loadConfInt(11).intValue() == 1);

        // no server: the pictures are saved to files and uploaded once it answers;
        // one whose file is gone is dropped and the next one goes on
        midlet.setTrackingEnabled(false);
        Thread.sleep(2000);
        String port = System.getProperty("https.proxyPort");
        // Nothing listens on port 1, so every request fails and pictures stay in the store.
        System.setProperty("https.proxyPort", "1");
        takePicture("tower");
        Phone.waitUntil("picture saved", () -> LocationStore.getInstance().countPictures() == 1);
        // the saved message and the upload's error message both show; let them settle
        Thread.sleep(1000);
        takePicture("gate");
        Phone.waitUntil("second picture saved", () -> LocationStore.getInstance().countPictures() == 2);
        try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("user.home"), ".microemulator"))) {
            // Removes the file of the second picture, "tower". It is dropped on upload, and "gate"
            // (HoneyLocation2.png) becomes the server's second picture.
            Files.delete(files.filter(p -> p.endsWith("HoneyLocation1.png")).findFirst().get());
        }
        // The port is restored before tracking restarts, so the queued pictures reach the server.
        System.setProperty("https.proxyPort", port);
        midlet.setTrackingEnabled(true);
        Phone.waitUntil("saved picture uploaded", () -> demo.pictures.size() == 2);
        assertEquals("gate", demo.pictures.get(1).name);
        assertEquals("HoneyLocation2.png", demo.pictures.get(1).fileName);
        Phone.waitUntil("saved pictures removed", () -> LocationStore.getInstance().countPictures() == 0);
    }

    /**
     * Backs out of a message or error screen with left soft, otherwise opens the menu. Entry 1
     * opens the camera, right soft captures, and the text 44 command sends.
     */
    private static void takePicture(String name) throws Exception {
        if (Phone.current() instanceof ListCanvas || Phone.current() instanceof ErrorScreen) {
            Phone.press(Phone.LEFT_SOFT);
        } else if (!(Phone.current() instanceof MainMenuScreen)) {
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
