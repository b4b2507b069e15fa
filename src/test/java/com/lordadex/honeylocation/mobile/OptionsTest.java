package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;

import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screen.OptionsForm;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void languageColourAndFontRelabelAndRebuild() throws Exception {
        HoneyLocationMIDlet midlet = Phone.start();
        Phone.waitFor(MainCanvas.class);
        Phone.press(Phone.RIGHT_SOFT);
        MainMenuScreen menu = Phone.waitFor(MainMenuScreen.class);
        Phone.select(8);
        OptionsForm form = Phone.waitFor(OptionsForm.class);
        assertEquals("Options", form.getTitle());

        TrackingSettingsTest.choose(form, "languageGroup", 1);
        // Language index 1 relabels the open form at once.
        assertEquals("Optionen", form.getTitle());
        assertEquals("Sprache", Phone.field(form, "languageGroup", ChoiceGroup.class).getLabel());
        TrackingSettingsTest.choose(form, "styleGroup", 3);
        TrackingSettingsTest.choose(form, "fontSizeGroup", 2);
        // Style index 3 is saved as config int 3, and font size index 2 sets size 16.
        assertEquals(3, LocationStore.getInstance().loadConfInt(3).intValue());
        assertEquals(16, midlet.getFontSize());

        // The back command now carries the German label. Leaving the form builds a new menu.
        Phone.command("Zurück");
        Phone.waitUntil("new menu", () -> Phone.current() instanceof MainMenuScreen && Phone.current() != menu);
        assertEquals("Anmelden", Phone.field(Phone.current(), "loginLabel", String.class));
    }
}
