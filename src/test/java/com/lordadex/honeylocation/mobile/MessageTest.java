package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordadex.honeylocation.mobile.screen.CustomMessageForm;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MessageTest {
    @Test
    public void messageIsSentAndCodesShowOrClearTheStores() throws Exception {
        Phone.start();
        LocationStore.getInstance().saveConfString("demo", 6);
        LocationStore.getInstance().saveConfString("honey", 7);
        Phone.waitFor(MainCanvas.class);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
        Phone.select(5);
        send("Hello server");
        Phone.waitUntil("message received", () -> Phone.server.account("demo").messages.contains("Hello server"));

        ListCanvas sent = Phone.waitFor(ListCanvas.class);
        // After sending, the fourth line of the list is text 45.
        assertEquals(Phone.text(45), Phone.field(sent, "items", String[].class)[3]);

        // Messages starting with *# are handled as codes. *#info# lists locations first and the
        // last cell info at the end. The cell id 4711 comes from the Cell-ID property set in
        // Phone.start.
        String[] info = code("*#info#");
        assertEquals("--Last Cell Info--", info[info.length - 2]);
        assertTrue(info[info.length - 1].indexOf("4711") != -1);
        assertEquals("--Locations--", info[0]);
        code("*#error#");

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
        Phone.select(5);
        // *#clear# keeps the message form open and clears config string 1.
        send("*#clear#");
        assertTrue(Phone.current() instanceof CustomMessageForm);
        assertNull(LocationStore.getInstance().loadConfString(1));
    }

    /** Sends a code from a new message form and returns the lines it shows. */
    private static String[] code(String code) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
        Phone.select(5);
        send(code);
        return Phone.field(Phone.waitFor(ListCanvas.class), "items", String[].class);
    }

    private static void send(String message) throws Exception {
        CustomMessageForm form = Phone.waitFor(CustomMessageForm.class);
        Phone.field(form, "messageField", TextField.class).setString(message);
        Phone.command(Phone.text(44));
    }
}
