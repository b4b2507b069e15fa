package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Scrollable about box UI. */

public final class AboutScreen extends AnimatedCanvas
{
   /** Reference to string table. */
   private static ResourceStore strings = ResourceStore.getInstance();

   /** Selected color tint index. */
   private int colorIndex;

   /** Rendered font. */
   private Font font;

   /** Time of last repaint. */
   private long lastRepaint;

   /** Screen height. */
   private int height;

   /** Screen width. */
   private int width;


   /** Constructor. */
   public AboutScreen(HoneyLocationMIDlet midlet, Displayable parent)
   {
      super(midlet, parent);

      // load settings
      LocationStore store = LocationStore.getInstance();
      // The stored index must lie within OptionsForm.swatchColors or update throws.
      colorIndex = store.loadConfInt(3);
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
         store.loadConfInt(2));
      width = this.getWidth();
      height = this.getHeight();

      // Visible content height between the 50-pixel top and bottom bars: a 320-pixel screen gives
      // 220.
      setBarHeight(height - 50 - 50);

      // Renders once before the thread starts, so a buffer exists for the first paint.
      update();

      // Interval 0 keeps the animation running for as long as the content is taller than the bar
      // height.
      start(0);
   }


   /** Called when a key is pressed. */
   public final void keyPressed(int keyCode)
   {
      // check for keypad lock or inactivity
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      // Acts only when no key is already marked active. keyReleased clears the mark, so a held key
      // acts once.
      if(!inactivity.isKeyActive())
      {
         inactivity.markKeyActive();
      }
      else
      {
         return;
      }

      // interpret keypress
      int gameAction = -1;
      // getGameAction may throw IllegalArgumentException for a code it does not know; that key is
      // then treated as having no game action.
      try
      {
         gameAction = this.getGameAction(keyCode);
      }
      catch(RuntimeException ex)
      {
      }

      if(gameAction == Canvas.UP)
      {
         // move up by 1 row
         stop();
         // One row is 20 pixels. tick then clamps the offset to between 0 and content height minus
         // bar height.
         setOffset(getOffset() - 20);
         tick();

         // clear the active flag
         setActive(false);
      }
      else if(gameAction == Canvas.DOWN)
      {
         // move down by 1 row
         stop();
         setOffset(getOffset() + 20);
         tick();

         // clear the active flag
         setActive(false);
      }
      // soft keys and other navigation keys
      else if(keyCode == -7 || keyCode == -22 ||
         gameAction == Canvas.RIGHT || keyCode == -6 ||
         keyCode == -21 || gameAction == Canvas.LEFT ||
         gameAction == Canvas.FIRE)
      {
         returnToMenu();
      }
   }


   /** Called when a key is released. */
   public final void keyReleased(int keyCode)
   {
      super.keyReleased(keyCode);

      // clear the key active flag
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      inactivity.clearKeyActive();
   }


   /** Returns to menu. */
   private void returnToMenu()
   {
      getMidlet().getDisplay().setCurrent(this.getParent());
   }


   /** Renders UI to the animation buffer. */
   public final void update()
   {
      // prevent conflicting refreshes
      if(System.currentTimeMillis() - lastRepaint <= 125)
      {
         return;
      }
      lastRepaint = System.currentTimeMillis();

      // allocate graphics components
      Image image = Image.createImage(width, height);
      Graphics widget = image.getGraphics();
      widget.setColor(OptionsForm.swatchColors[colorIndex]);
      widget.fillRect(0, 0, width, height);

      // allocate buffer widget for the form contents
      int lineHeight = getLineHeight(font);
      // The content is five lines tall, and value is set to its height for scrolling. With a
      // 16-pixel font, lineHeight is 20 and the content 100.
      Image buf = Image.createImage(width, 5 * lineHeight);
      this.setValue(buf.getHeight());
      int centerX = buf.getWidth() / 2;
      Graphics bufWidget = buf.getGraphics();
      bufWidget.setColor(OptionsForm.swatchColors[colorIndex]);
      bufWidget.fillRect(0, 0, buf.getWidth(), buf.getHeight());

      // draw heading
      bufWidget.setColor(0x0);
      // Lines start at 0.7, then +1.9 and +1.5 line heights: with lineHeight 20, y is 14, 52 and
      // 82.
      int y = (int) (0.7F * lineHeight);
      bufWidget.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
         Font.SIZE_LARGE));
      bufWidget.drawString("Honey Location", centerX, y, Graphics.TOP |
         Graphics.HCENTER);

      // draw web address
      y = (int) (y + lineHeight * 1.9F);
      bufWidget.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
         Font.SIZE_MEDIUM));
      bufWidget.drawString("www.productsite.example", centerX, y, Graphics.TOP |
         Graphics.HCENTER);

      // draw software version
      y = (int) (y + lineHeight * 1.5F);
      bufWidget.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
         Font.SIZE_SMALL));
      bufWidget.drawString(strings.getText(9) + " "
         + "2.1", centerX, y, Graphics.TOP |
         Graphics.HCENTER);

      // copy the contents to the main widget
      widget.drawImage(buf, 0, -this.getOffset() + 50,
         Graphics.TOP | Graphics.LEFT);

      // clear the top and bottom bars
      widget.setColor(OptionsForm.swatchColors[colorIndex]);
      // Painted after the content, so anything scrolled into the top or bottom 50 pixels is
      // hidden.
      widget.fillRect(0, 0, width, 50);
      widget.setColor(OptionsForm.swatchColors[colorIndex]);
      widget.fillRect(0, height - 50, width, 50);

      // set up animation buffer
      setBuffer(image);
   }


// pointer event support


   /** Handle pointer pressed events. */
   protected final void pointerPressed(int x, int y)
   {
      // check for keypad lock or inactivity
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      // Same guard as keyPressed; pointerReleased clears the mark.
      if(!inactivity.isPointerActive())
      {
         inactivity.markPointerActive();
      }
      else
      {
         return;
      }

      // return to menu
      returnToMenu();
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
