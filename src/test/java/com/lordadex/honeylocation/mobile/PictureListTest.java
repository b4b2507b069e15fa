package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;

import com.lordadex.honeylocation.mobile.screens.DetailMenu;
import com.lordadex.honeylocation.mobile.screens.ImageCanvas;
import com.lordadex.honeylocation.mobile.screens.MainMenuScreen;
import com.lordadex.honeylocation.mobile.screens.StatusList;
import com.lordadex.honeylocation.mobile.sync.PictureInfo;

import honeyserver.HoneyServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Shows a stored picture from the demo account and then asks for its larger version. Both widths,
 * 320 and 640, come from the same 800x600 source.
 */
public class PictureListTest {
    @Test
    public void recordPictureOpensAndGetsLarger() throws Exception {
        Phone.start();
        HoneyServer.Picture picture = new HoneyServer.Picture();
        picture.name = "lake";
        picture.fileName = "HoneyLocation7.png";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The source is 800 pixels wide, so both the first view (320) and the larger view (640)
        // are narrower than it.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        picture.image = png.toByteArray();
        // The picture is stored before logging in, so the list opened after login already holds
        // it.
        Phone.server.account("demo").pictures.add(picture);

        Phone.logIn();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MainMenuScreen.class);
        Phone.select(3);
        Phone.waitFor(StatusList.class);
        Phone.select(0);
        ImageCanvas shown = Phone.waitFor(ImageCanvas.class);
        assertEquals(320, Phone.field(shown, "image", Image.class).getWidth());
        PictureInfo info = Phone.field(shown, "picture", PictureInfo.class);
        assertEquals("lake", info.getName());

        Phone.pressGame(Canvas.FIRE);
        DetailMenu menu = Phone.waitFor(DetailMenu.class);
        assertEquals(4, menu.itemCount());
        Phone.select(1);
        // Waiting by class would return the first canvas at once. Checking for a different
        // instance waits until the larger picture is on screen.
        Phone.waitUntil("larger picture", () -> Phone.current() instanceof ImageCanvas && Phone.current() != shown);
        ImageCanvas larger = (ImageCanvas) Phone.current();
        assertEquals(640, Phone.field(larger, "image", Image.class).getWidth());
        assertEquals(2, Phone.field(larger, "picture", PictureInfo.class).getKind());
    }
}
