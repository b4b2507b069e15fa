package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertTrue;

import com.lordadex.honeylocation.mobile.screen.LocationCanvas;
import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

import org.junit.Test;

public class TripCountersTest {
    @Test
    public void countersFollowTheFixesAndResetSelectedOne() throws Exception {
        HoneyLocationMIDlet midlet = Phone.start();
        Phone.waitFor(MainCanvas.class);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
        Phone.select(2);
        Phone.waitFor(LocationCanvas.class);
        Phone.waitUntil("distance counted", () -> midlet.getPointsA().getDistance() > 100);
        assertTrue(midlet.getPointsB().getFixTime() > 0);

        // the first counter is selected: the left soft key resets it only
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(midlet.getPointsA().getDistance() < midlet.getPointsB().getDistance());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
    }
}
