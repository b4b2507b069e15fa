package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;

import com.lordadex.honeylocation.mobile.request.ServerRecord;
import com.lordadex.honeylocation.mobile.screens.ImageCanvas;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;
import com.lordadex.honeylocation.mobile.screens.ProfileMenu;
import com.lordadex.honeylocation.mobile.screens.StatusList;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Opens the first status entry as a map and zooms until the record's kind turns to 1. It then
 * shows the entry's details.
 */
public class StatusMapTest {
    @Test
    public void recordMapZoomsInUntilTheLastStep() throws Exception {
        Phone.start();
        Phone.logIn();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
        Phone.select(4);
        StatusList list = Phone.waitFor(StatusList.class);
        assertEquals(2, list.itemCount());
        Phone.select(0);
        ImageCanvas map = Phone.waitFor(ImageCanvas.class);
        ServerRecord record = Phone.field(map, "record", ServerRecord.class);
        assertEquals("demo", record.getDetail());
        assertEquals(0, record.getKind());

        // zoom in three times: the last step leaves only zooming out
        for (int i = 0; i < 3; i++) {
            Phone.pressGame(Canvas.FIRE);
            ProfileMenu menu = Phone.waitFor(ProfileMenu.class);
            // The zoom-in item depends on the record's kind: item 2 while the kind is 0, item 1
            // once it is 1.
            Phone.select(record.getKind() == 0 ? 2 : 1);
            // Comparing against the menu avoids returning before the new map replaces it.
            Phone.waitUntil("new map", () -> Phone.current() instanceof ImageCanvas && Phone.current() != menu);
        }
        assertEquals(1, record.getKind());
        Phone.pressGame(Canvas.FIRE);
        ProfileMenu menu = Phone.waitFor(ProfileMenu.class);
        // After the last step the menu holds three items, and item 2 opens the details.
        assertEquals(3, menu.itemCount());
        Phone.select(2);
        ListCanvas info = Phone.waitFor(ListCanvas.class);
        assertEquals("<B>demo</B>", Phone.field(info, "items", String[].class)[0]);
    }
}
