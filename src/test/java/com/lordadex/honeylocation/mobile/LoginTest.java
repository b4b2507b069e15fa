package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screen.ServerSettingsForm;
import com.lordadex.honeylocation.mobile.screens.ErrorScreen;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class LoginTest {
    @Test
    public void wrongPasswordShowsMessageThenSettingsThenLogInAndOut() throws Exception {
        HoneyLocationMIDlet midlet = Phone.start();
        // Slot 6 holds the account name and slot 7 the password, as in Phone.logIn. The server
        // expects "honey".
        LocationStore.getInstance().saveConfString("demo", 6);
        LocationStore.getInstance().saveConfString("wrong", 7);
        Phone.waitFor(MainCanvas.class);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
        // Entry 0 logs in when logged out and logs out when logged in.
        Phone.select(0);

        ErrorScreen error = Phone.waitFor(ErrorScreen.class);
        assertEquals(Phone.text(84), Phone.field(error, "detail", String.class));
        assertFalse(midlet.getSyncState().isLoggedIn());
        // Left soft on this error opens the server settings.
        Phone.press(Phone.LEFT_SOFT);
        ServerSettingsForm settings = Phone.waitFor(ServerSettingsForm.class);
        Phone.field(settings, "passwordField", TextField.class).setString("honey");
        // The text 70 command saves the settings and returns to the menu.
        Phone.command(Phone.text(70));

        Phone.waitFor(MainMenuScreen.class);
        Phone.select(0);
        Phone.waitUntil("logged in", () -> midlet.getSyncState().isLoggedIn());
        Phone.waitFor(MainCanvas.class);
        assertTrue(Phone.server.isPhoneLoggedIn("demo"));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
        Phone.select(0);
        Phone.waitUntil("logged out", () -> !midlet.getSyncState().isLoggedIn());
        Phone.waitFor(MainCanvas.class);
        assertFalse(Phone.server.isPhoneLoggedIn("demo"));
    }
}
