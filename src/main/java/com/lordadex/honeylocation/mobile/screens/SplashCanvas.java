/*
 * Shows a full-screen splash with a title banner above a logo loaded from /welcome.png, and
 * records the screen size in static fields that the getters expose to other code. The constructor
 * loads the logo, prerenders the title into its own image, then starts a SplashTimeoutTask on a
 * new thread. paint centers the pair vertically, shrinking the logo first when both do not fit. A
 * key press replaces the display with a new MainCanvas.
 */
package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.screen.MainCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas
{

    private final HoneyLocationMIDlet midlet;
    private Image logoImage;
    private Image titleImage;
    /**
     * These are static, so the getters return the size recorded by the most recently constructed
     * splash canvas, and zero before any is built.
     */
    private static int screenHeight;
    private static int screenWidth;

    public SplashCanvas(HoneyLocationMIDlet midlet)
    {
    	this.midlet = midlet;
    	
        // Full-screen mode is set before the size is read, so the stored dimensions cover the
        // whole display.
        setFullScreenMode(true);

        screenHeight = getHeight();
        screenWidth = getWidth();
        
        // Load the welcome image.        
        InputStream is = getClass().getResourceAsStream("/welcome.png");
        
        try 
        {
        	this.logoImage = Image.createImage(is);
        } 
        catch (IOException e) 
        {
        	// Log the error.
        	e.toString();
        }
        finally
        {
            try
            {
            	is.close();
            }
            catch (IOException ie)
            {
    	        // Log the error.
    	        is.toString();
            }
        }
        
        // Create the title.
        int screenWidth = getWidth();
        Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        // The banner is as wide as the screen and twice the title font height, leaving half a line
        // of margin above and below the text.
        this.titleImage = Image.createImage(screenWidth, titleFont.getHeight() << 1);

        Graphics g = this.titleImage.getGraphics();

        // Paint the background.
        g.setColor(0xfffffff);
        g.fillRect(0, 0, screenWidth, this.titleImage.getHeight());

        // Update the header.
        int centerX = screenWidth / 2;
        int ypos = 0;

        // Draw the text.
        g.setColor(0);

        // Draw the title.
        g.setFont(titleFont);
        // Centering offset is (2 × font height − font height) / 2, e.g. 10 for a 20-pixel font.
        ypos = (this.titleImage.getHeight() - g.getFont().getHeight()) / 2;
        
        g.drawString("Honey Location", centerX, ypos,
            Graphics.HCENTER | Graphics.TOP);
        
        // Now run a timeout task to go to the next screen when no input.
        SplashTimeoutTask timeoutTask = new SplashTimeoutTask(this, midlet);
        
        // The timeout task runs on its own thread, so the constructor returns without waiting for
        // it.
        Thread t = new Thread(timeoutTask);
        
        t.start();
    }

    public void paint(Graphics g)
    {
        g.setColor(0xfffffff);

        // Clear the background.
        int h = getHeight();
        
        g.fillRect(0, 0, getWidth(), h);
        
        // Total height of the title and the logo.
        int height = this.titleImage.getHeight() + this.logoImage.getHeight();
        
        int ypos = 0;
        
        // When title plus logo exceed the screen, the logo is scaled so its height is 80% of the
        // space under the title; a 200-pixel screen, 40-pixel title and 300-pixel logo give a
        // ratio of 128/300 and a 128-pixel logo.
        if (height > h)
        {
            ypos = 0;
            
            // Resize this image.
            float ratio = (float) ((h - this.titleImage.getHeight()) * 0.8f)
                / (float) this.logoImage.getHeight();
            
            // The scaled image replaces logoImage, so later paints reuse it; in the example the
            // total becomes 168, which fits, and the next paint centers it at ypos 16.
            this.logoImage = HoneyLocationMIDlet.resizeImage(this.logoImage, (int) ((float) this.logoImage.getWidth() * ratio), 
            	(int) ((float) this.logoImage.getHeight() * ratio));
        }
        else
        {
            ypos = (h - height) / 2;
        }
        
        // And draw the logo.
        g.drawImage(this.titleImage, 0, ypos, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.logoImage, getWidth() / 2, ypos + this.titleImage.getHeight(),
            Graphics.HCENTER | Graphics.TOP);
    }

    public void keyPressed(int keycode)
    {
        // Each key press builds a fresh MainCanvas and makes it current.
        MainCanvas lsc = new MainCanvas(this.midlet);
        
        this.midlet.getDisplay().setCurrent(lsc);
    }

    public static int getScreenHeight() 
    {
    	return screenHeight;
    }

    public static int getScreenWidth() 
    {
    	return screenWidth;
    }
}
