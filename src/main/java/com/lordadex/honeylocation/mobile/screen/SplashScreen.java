package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.request.ServerRecord;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Full-screen image shown before the buddy info screen. */

public final class SplashScreen extends Canvas
{
   /** Splash image to render. */
   private Image background;

   /** MIDlet reference for menu launches. */
   private HoneyLocationMIDlet midlet;

   /** Parent display to return to. */
   private Displayable nextScreen;

   /** Server response to load location info. */
   private ServerRecord buddy;


   /** Constructor.
    *  @param background Splash image to render.
    *  @param buddy Server response to load location info.
    *  @param midlet MIDlet reference for menu launches.
    *  @param nextScreen Parent display to return to.
    */
   public SplashScreen(Image background, ServerRecord buddy,
      HoneyLocationMIDlet midlet, Displayable nextScreen)
   {
      // render over the whole display
      this.setFullScreenMode(true);

      // These are only read by openBuddyScreen, which passes them to InfoScreen together with this
      // canvas.
      this.background = background;
      this.midlet = midlet;
      this.nextScreen = nextScreen;
      this.buddy = buddy;
   }


   /** Renders the canvas. */
   protected final void paint(Graphics widget)
   {
      // The image is drawn unscaled at the top-left corner. Nothing else is painted, so a smaller
      // image leaves the rest of the canvas as is.
      widget.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
   }


   /** Handle keypress events. */
   public final void keyPressed(int keyCode)
   {
      // check for keypad lock or inactivity
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      // A press counts only while no key is held. The flag set here is cleared in keyReleased, so
      // key repeat or a second press before release cannot open the info screen twice.
      if(!inactivity.isKeyActive())
      {
         inactivity.markKeyActive();
      }
      else
      {
         return;
      }

      openBuddyScreen();
   }


   /** Opens the buddy info screen. */
   private void openBuddyScreen()
   {
      // launch buddy info form
      InfoScreen info = new InfoScreen(buddy, nextScreen, midlet, this);

      // render buddy info
      midlet.getDisplay().setCurrent(info);
   }


   /** Called when a key is released. */
   public final void keyReleased(int keyCode)
   {
      // Clearing the flag re-enables keyPressed for the next press.
      super.keyReleased(keyCode);

      // clear the key active flag
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      inactivity.clearKeyActive();
   }


   /** Handle pointer pressed events. */
   protected final void pointerPressed(int x, int y)
   {
      // check for keypad lock or inactivity
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      // The same one-shot rule for the pointer, paired with pointerReleased.
      if(!inactivity.isPointerActive())
      {
         inactivity.markPointerActive();
      }
      else
      {
         return;
      }

      openBuddyScreen();
   }


   /** Handle pointer released events. */
   protected final void pointerReleased(int x, int y)
   {
      super.pointerReleased(x, y);

      // clear the pointer active flag
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      inactivity.clearPointerActive();
   }
}
