package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;
import com.lordadex.honeylocation.mobile.screens.SettingsForm2;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class TrackingSettingsTest {
    @Test
    public void changesAreSavedAndRebuildTheScreens() throws Exception {
        HoneyLocationMIDlet midlet = Phone.start();
        MainCanvas position = Phone.waitFor(MainCanvas.class);
        Phone.press(Phone.RIGHT_SOFT);
        MainMenuScreen menu = Phone.waitFor(MainMenuScreen.class);
        Phone.select(6);
        SettingsForm2 form = Phone.waitFor(SettingsForm2.class);
        choose(form, "unitGroup", 2);
        choose(form, "intervalGroup", 0);
        choose(form, "trackingGroup", 1);
        choose(form, "loggingGroup", 1);
        assertEquals("mph", LocationStore.getInstance().loadConfString(5));
        assertEquals(15, midlet.getTrackingInterval());
        assertEquals(15, LocationStore.getInstance().loadConfInt(8).intValue());
        assertFalse(midlet.isTrackingEnabled());
        assertFalse(midlet.isLoggingEnabled());
        assertEquals("1 mph", HoneyLocationMIDlet.formatSpeed(0.5f));

        Phone.command(Phone.text(10));
        Phone.waitUntil("new menu", () -> Phone.current() instanceof MainMenuScreen && Phone.current() != menu);
        Phone.press(Phone.RIGHT_SOFT);
        assertNotSame(position, Phone.waitFor(MainCanvas.class));
    }

    /** Chooses an entry of a choice group, as the user does on the form. */
    static void choose(Object form, String group, int index) throws Exception {
        ChoiceGroup choice = Phone.field(form, group, ChoiceGroup.class);
        choice.setSelectedIndex(index, true);
        ((javax.microedition.lcdui.ItemStateListener) form).itemStateChanged(choice);
    }
}
