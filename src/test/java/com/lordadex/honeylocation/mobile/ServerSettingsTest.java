package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;

import com.lordadex.honeylocation.mobile.core.ClientProperties;
import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screen.ServerSettingsForm;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Saving from the settings form stores the name and password. Leaving the form by the other
 * command keeps the stored values.
 */
public class ServerSettingsTest {
    @Test
    public void nameAndPasswordAreSaved() throws Exception {
        Phone.start();
        Phone.waitFor(MainCanvas.class);
        // No account is stored at the start, so the values checked later can only come from this
        // form.
        assertEquals(null, ClientProperties.getUsername());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
        Phone.select(7);
        ServerSettingsForm form = Phone.waitFor(ServerSettingsForm.class);
        Phone.field(form, "userNameField", TextField.class).setString("demo");
        Phone.field(form, "passwordField", TextField.class).setString("honey");
        // The command labelled with text 70 stores both fields and returns to the menu.
        Phone.command(Phone.text(70));
        Phone.waitFor(MainMenuScreen.class);
        assertEquals("demo", ClientProperties.getUsername());
        assertEquals("honey", ClientProperties.getPassword());

        // back leaves the saved values as they are
        Phone.select(7);
        form = Phone.waitFor(ServerSettingsForm.class);
        Phone.field(form, "passwordField", TextField.class).setString("other");
        // The command labelled with text 43 returns without storing the changed password.
        Phone.command(Phone.text(43));
        Phone.waitFor(MainMenuScreen.class);
        assertEquals("honey", ClientProperties.getPassword());
    }
}
