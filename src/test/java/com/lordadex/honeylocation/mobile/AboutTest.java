package com.lordadex.honeylocation.mobile;

import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.screens.AboutScreen2;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutOpensFromTheMenuAndReturns() throws Exception {
        Phone.start();
        Phone.waitFor(MainCanvas.class);
        Phone.press(Phone.RIGHT_SOFT);
        MainMenuScreen menu = Phone.waitFor(MainMenuScreen.class);
        // Ninth entry below the top of the main menu.
        Phone.select(9);
        Phone.waitFor(AboutScreen2.class);
        Phone.pressGame(Canvas.FIRE);
        // FIRE must return to the same menu instance, not a rebuilt one.
        org.junit.Assert.assertSame(menu, Phone.waitFor(MainMenuScreen.class));
        // the item above is in view: moving up does not scroll the menu
        int scrolled = menu.getScrollPosition();
        Phone.pressGame(Canvas.UP);
        org.junit.Assert.assertEquals(scrolled, menu.getScrollPosition());
    }
}
