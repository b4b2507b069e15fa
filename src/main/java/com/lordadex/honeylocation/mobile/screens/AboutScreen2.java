/*
 * Shows a scrollable about panel with the application title, a web address and a version label,
 * built off-screen as an image and handed to the base canvas through setBuffer. The constructor
 * reads a color index and a font size from LocationStore, sizes the scroll track, builds the
 * content once and then calls startRefresh(0). Up and down keys stop the refresh and move the
 * scroll position by hand. Soft-key codes, left, right, fire and any tap return to the parent
 * screen through goToMenu. Key and pointer input is gated by the shared InputTimeout singleton: a
 * press is acted on only while idle, and the matching release clears it.
 */
package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.OptionsForm;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutScreen2 extends BaseCanvas
{
    /**
     * Index into OptionsForm.swatchColors used for every background fill; it is read once, in the
     * constructor.
     */
    private int colorIndex;
    private Font font;
    /**
     * Time of the last rebuild in updateContent; it starts at zero, so the constructor's first
     * call passes the throttle.
     */
    private long lastPaintTime;
    private static ResourceStore strings = ResourceStore.getInstance();

    public AboutScreen2(HoneyLocationMIDlet midlet, Displayable lastScreen)
    {
        super(midlet, lastScreen);

        LocationStore store = LocationStore.getInstance();

        // Get the currently configured color index.
        this.colorIndex = store.loadConfInt(3);

        // The stored value is passed straight to Font.getFont as its size argument.
        Integer fontSize = store.loadConfInt(2);

        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            fontSize.intValue());

        // The scroll track is the screen height minus the two 50-pixel bands that updateContent
        // repaints at top and bottom; a 320-pixel screen leaves 220.
        setTrackLength(getHeight() - 50 - 50);

        // Draw the content.
        updateContent();

        // Start the scroll and UI update thread.
        startRefresh(0);
    }

    public final void keyPressed(int keyCode)
    {
    	// Mark the key as pressed.
        InputTimeout it = InputTimeout.getInstance();

        // A second press before keyReleased clears the key state is ignored.
        if (it.isKeyIdle())
        {
	        it.markKeyPressed();
	
	        // Make sure that exception if handled properly.
	        int gameAction = -1;
	
	        // getGameAction can throw for codes the device does not map; the failure leaves -1, so
	        // only the raw key-code tests below can match.
	        try
	        {
	            gameAction = getGameAction(keyCode);
	        }
	        catch (RuntimeException re)
	        {
	        	// Ignore.
	        }
	
	        if (gameAction == UP)
	        {
	            // Automatic refresh stops before the manual move, and each press shifts the
	            // position by 20 pixels.
	            stopRefresh();
	
	            setScrollPosition(getScrollPosition() - 20);
	            updateScroll();
	            setScrolling(false);
	        }
	        else if (gameAction == DOWN)
	        {
	            stopRefresh();
	
	            setScrollPosition(getScrollPosition() + 20);
	            updateScroll();
	            setScrolling(false);
	        }
	        else if (keyCode == -7 || keyCode == -22 || gameAction == RIGHT)
	        {
	            // Raw codes are tested alongside the game actions so these keys still leave the
	            // screen when getGameAction failed.
	            goToMenu();
	        }
	        else if (keyCode == -6 || keyCode == -21 ||gameAction == LEFT)
	        {
	            goToMenu();
	        }
	        else if (gameAction == FIRE)
	        {
	            goToMenu();
	        }
        }
    }

    public final void keyReleased(int keyCode)
    {
        super.keyReleased(keyCode);
        
    	// Clear the key event.
        InputTimeout it = InputTimeout.getInstance();
        // Clearing after the superclass handling re-arms keyPressed for the next press.
        it.clearKey();
    }

    private void goToMenu()
    {
        // Stop the refresh thread and go back to the menu.
        stopRefresh();
        // stopRefresh runs before the display switch, so this canvas's refresh is ended whenever
        // it is left.
        getMidlet().getDisplay().setCurrent(getParentScreen());
    }

    public final void updateContent()
    {
        // Give the UI some time to update the screen.
        if (System.currentTimeMillis() - this.lastPaintTime > 81)
        {
            // Rebuilds happen at most once per 81 ms; a call inside that window returns without
            // touching the buffer, leaving the previous image shown.
            this.lastPaintTime = System.currentTimeMillis();

            int screenWidth = getAdjustedWidth();
            int screenHeight = getAdjustedHeight();

            Image screenImage = Image.createImage(screenWidth, screenHeight);
            Graphics screenGraphics = screenImage.getGraphics();

            // Clear the canvas and set-up the background color.
            screenGraphics.setColor(OptionsForm.swatchColors[this.colorIndex]);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

            int fontHeight = getLineHeight(this.font);

            // Content is five configured-font line heights tall, e.g. 100 pixels at a 20-pixel
            // line height, and that height is also the scrollable content size.
            Image listImage = Image.createImage(getWidth(), fontHeight * 5);

            // Allow for possible row spacing. Important for simple generated
            // content.
            setContentSize(listImage.getHeight());

            int centerX = listImage.getWidth() / 2;
            int ypos = 0;
            Graphics g = listImage.getGraphics();

            // Clear the canvas and set-up the background color.
            g.setColor(OptionsForm.swatchColors[this.colorIndex]);
            g.fillRect(0, 0, listImage.getWidth(), listImage.getHeight());

            // Draw the text.
            g.setColor(0);

            // Draw the title.
            ypos = (int) ((float) fontHeight * 0.7f);

            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_LARGE));

            g.drawString("Honey Location", centerX, ypos, Graphics.HCENTER
                | Graphics.TOP);

            // Write the URL.
            ypos += (int) ((float) fontHeight * 1.9f);

            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));

            g.drawString("www.app-site.example", centerX, ypos,
                Graphics.HCENTER | Graphics.TOP);

            // Put the version.
            ypos += (int) ((float) fontHeight * 1.5f);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));

            // Draw the version.
            g.drawString(strings.getText(9) + " " + "3.0", centerX,
                ypos, Graphics.HCENTER | Graphics.TOP);

            // The content image is drawn 50 pixels down, shifted up by the scroll position; with a
            // scroll of 30 it starts at y = 20, and its first 30 rows fall under the top band
            // filled next.
            screenGraphics.drawImage(listImage, 0,
                -getScrollPosition() + 50,
                Graphics.TOP | Graphics.LEFT);
            screenGraphics.setColor(OptionsForm.swatchColors[this.colorIndex]);

            // Fill the title area.
            screenGraphics.fillRect(0, 0, screenWidth, 50);

            // Fill the bottom area.
            screenGraphics.setColor(OptionsForm.swatchColors[this.colorIndex]);
            // Filling both 50-pixel bands after the draw hides any content scrolled into them.
            screenGraphics.fillRect(0, screenHeight - 50, screenWidth, 50);

            // Update the back-buffer.
            setBuffer(screenImage);
        }
    }

    protected final void pointerPressed(int x, int y)
    {
    	// Mark the pointer event.
        InputTimeout it = InputTimeout.getInstance();
    	
        // Taps are gated like keys: one tap goes back to the menu, and further taps are ignored
        // until pointerReleased clears the pointer state.
        if (it.isPointerIdle())
        {
	    	it.markPointerPressed();
	    	
	        goToMenu();
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        super.pointerReleased(x, y);
        
    	// Clear the pointer event.
        InputTimeout it = InputTimeout.getInstance();
        it.clearPointer();
    }
}
