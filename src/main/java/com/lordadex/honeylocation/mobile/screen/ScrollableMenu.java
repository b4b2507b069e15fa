package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Base class for scrollable list screens such as the buddy list.
 *
 *  @see BuddyList
 */

public abstract class ScrollableMenu extends AnimatedCanvas
{
   /** Label of the right soft button. */
   private String rightLabel;

   /** Label of the left soft button. */
   private String leftLabel;

   /** Vertical position of the selected item. */
   private int scrollY;

   /** Current menu item. */
   private int selectedIndex;

   /** Height of one menu row. */
   private int rowHeight;

   /** Selected color tint index. */
   private int colorIndex;

   /** Rendered font. */
   private Font font;

   /** Screen width. */
   private int width;

   /** Screen height. */
   private int height;

   /** Whether each item spans two text lines. */
   private boolean compact;

   /** Up arrow image. */
   private Image upArrow;

   /** Up arrow image width. */
   private int upArrowWidth;

   /** Down arrow image. */
   private Image downArrow;

   /** Time of last repaint. */
   private long lastRepaint;


   /** Constructor. */
   public ScrollableMenu(boolean compact, HoneyLocationMIDlet midlet,
      Displayable parent)
   {
      super(midlet, parent);
      this.compact = compact;

      // obtain localized string resources
      ResourceStore strings = ResourceStore.getInstance();
      rightLabel = strings.getText(10);
      leftLabel = strings.getText(83);

      // load settings
      LocationStore store = LocationStore.getInstance();

      colorIndex = store.loadConfInt(3);
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
         store.loadConfInt(2));
      width = this.getWidth();
      height = this.getHeight();

      // This local shadows the screen height field for the rest of the constructor.
      int height = getLineHeight(font);
      // For example, a 16 px line gives a 20 px row, or 40 px when compact.
      rowHeight = (int) (1.3F * height);
      if(this.compact)
      {
         rowHeight = rowHeight << 1;
      }
      // Y of the first row in the buffer. The selection bar is drawn from 2 px above it.
      scrollY = (int) (0.5F * height);

      // load icons
      try
      {
         // On IOException the arrow stays null and upArrowWidth stays 0. update skips null arrows.
         InputStream in = this.getClass().
            getResourceAsStream("/arrow-up.png");
         upArrow = Image.createImage(in);
         in.close();
         upArrowWidth = upArrow.getWidth();
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
      }
      try
      {
         InputStream in = this.getClass().
            getResourceAsStream("/arrow-down.png");
         downArrow = Image.createImage(in);
         in.close();
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
      }
   }


   /** Gets the number of items in the menu. */
   public abstract int getItemCount();


   /** Called when a key is pressed. */
   public void keyPressed(int keyCode)
   {
      // check for keypad lock or inactivity
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      // Only the first press acts. Further presses are ignored until keyReleased clears the flag,
      // so holding a key gives no repeats.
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
      // Invalid key codes can make getGameAction throw; gameAction then stays -1 and only the raw
      // soft key codes are checked.
      try
      {
         gameAction = this.getGameAction(keyCode);
      }
      catch(RuntimeException ex)
      {
      }

      // Up/down are tested before the soft keys. The right soft key or RIGHT goes back; the left
      // soft key, LEFT or FIRE selects.
      if(gameAction == Canvas.UP)
      {
         moveUp();
      }
      else if(gameAction == Canvas.DOWN)
      {
         moveDown();
      }
      // right soft key
      else if(keyCode == -7 || keyCode == -22
         || gameAction == Canvas.RIGHT)
      {
         goBack();
      }
      // left soft key
      else if(keyCode == -6 || keyCode == -21
         || gameAction == Canvas.LEFT)
      {
         onItemSelected(selectedIndex);
      }
      else if(gameAction == Canvas.FIRE)
      {
         onItemSelected(selectedIndex);
      }
   }


   /** Called when a key is released. */
   public void keyReleased(int keyCode)
   {
      super.keyReleased(keyCode);

      // clear the key active flag
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      inactivity.clearKeyActive();
   }


   /** Goes back to the previous menu. */
   private void goBack()
   {
      onExit();
      getMidlet().getDisplay().setCurrent(this.getParent());
   }


   /** Called before returning to the parent screen; subclasses release
    *  their resources here.
    */
   protected void onExit()
   {
   }


   /** Moves the cursor one item down. */
   private void moveDown()
   {
      // interpret the input
      int height = getLineHeight(font);
      // At the last item the index is clamped and nothing scrolls.
      selectedIndex++;
      if(selectedIndex >= this.getItemCount())
      {
         selectedIndex = this.getItemCount() - 1;
      }
      else
      {
         // move cursor down
         scrollY = (int) (0.5F * height);
         // Row position is rebuilt from the index. For example, a 16 px line gives 8 + 3*20 = 68
         // for index 3, or 8 + 3*40 when compact.
         for(int n = 0; n < selectedIndex; n++)
         {
            scrollY += (int) (1.3F * height);
            if(compact)
            {
               scrollY += (int) (1.3F * height);
            }
         }

         // check for scrolling
         if(scrollY - getOffset() + rowHeight > getBarHeight() - 6 - 6)
         {
            // The row bottom would pass the bar height less two 6 px margins. The view steps 20 px
            // and the clamp then makes sure the row is fully shown.
            setOffset(getOffset() + 20);
            clampScrollDown();
            tick();
         }
         else
         {
            update();
            repaint();
         }
      }

      // stop the animation
      stop();

      // clear the active flag
      setActive(false);
   }


   /** Moves the cursor one item up. */
   private void moveUp()
   {
      // interpret the input
      int height = getLineHeight(font);
      selectedIndex--;
      if(selectedIndex < 0)
      {
         selectedIndex = 0;
      }
      else
      {
         // move cursor up
         scrollY = (int) (0.5F * height);
         for(int n = 0; n < selectedIndex; n++)
         {
            scrollY += (int) (1.3F * height);
            if(compact)
            {
               scrollY += (int) (1.3F * height);
            }
         }
         // The row top is above the visible area, so the view steps 20 px up and is clamped to the
         // row top.
         if(scrollY - getOffset() < 0)
         {
            setOffset(getOffset() - 20);
            clampScrollUp();
            tick();
         }
         else
         {
            update();
            repaint();
         }
      }

      // stop the animation
      stop();

      // clear the active flag
      setActive(false);
   }


   /** Called when an item is selected. */
   public abstract void onItemSelected(int selected);


   /** Handle pointer pressed events. */
   protected void pointerPressed(int x, int y)
   {
      // check for keypad lock or inactivity
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      if(!inactivity.isPointerActive())
      {
         inactivity.markPointerActive();
      }
      else
      {
         return;
      }

      // check for tapping the scroll arrows
      int left = (width - (int) (upArrowWidth * 1.3F)) / 2;
      // The arrow hit band is 1.3 arrow widths wide and centred. For example, width 240 with a 20
      // px arrow gives 107..133. The top and bottom 50 px are the button bars drawn by update.
      int right = width - left;
      if(x >= left && x <= right)
      {
         if(y >= 0 && y < 50)
         {
            moveUp();
         }
         else if(y > height - 50)
         {
            moveDown();
         }
      }

      // check for pressing a Left or Right button
      if(x < left && y > height - 50)
      {
         // The bottom bar left of the band selects and right of the band goes back; both follow
         // the left and right soft keys.
         onItemSelected(selectedIndex);
      }
      else if(x > right && y > height - 50)
      {
         goBack();
      }

      // check for selecting another cursor item by tapping
      int selectionY = scrollY - getOffset() + 50;
      // Tapping the already selected row selects it. Other taps between the bars move the cursor
      // to the row underneath.
      selectionY += rowHeight;
      if(y >= scrollY - getOffset() + 50 && y <= selectionY)
      {
         onItemSelected(selectedIndex);
      }
      else if(y >= 50 && y <= height - 50)
      {
         int itemHeight = getLineHeight(font);
         int itemY = (int) (0.5F * itemHeight);
         for(int n = 0; n < this.getItemCount(); n++)
         {
            if(n > 0)
            {
               itemY += (int) (1.3F * itemHeight);
               if(compact)
               {
                  itemY += (int) (1.3F * itemHeight);
               }
            }

            // Row top on screen is buffer y minus the scroll offset plus the 50 px top bar. The
            // strict bounds ignore taps on a row edge.
            int minY = itemY - getOffset() + 50;
            int maxY = minY + rowHeight;
            if(y > minY && y < maxY)
            {
               // select item
               selectedIndex = n;
               scrollY = itemY;
               clampScrollUp();
               clampScrollDown();
               update();
               repaint();
               break;
            }
         }
      }
   }


   /** Limit scroll down offset. */
   private void clampScrollDown()
   {
      if(scrollY - getOffset() + rowHeight > getBarHeight() - 6 - 6)
      {
         // Offset that puts the row bottom 12 px above the bar height. For example, scrollY 200,
         // row 20 and bar 220 give 12.
         setOffset(scrollY + rowHeight - getBarHeight() + 6 + 6);
      }
   }


   /** Limit scroll up offset. */
   private void clampScrollUp()
   {
      if(scrollY - getOffset() < 0)
      {
         // Puts the selected row at the top of the visible area.
         setOffset(scrollY);
      }
   }


   /** Handle pointer released events. */
   protected void pointerReleased(int x, int y)
   {
      super.pointerReleased(x, y);

      // clear the pointer active flag
      InactivityMonitor inactivity = InactivityMonitor.getInstance();
      inactivity.clearPointerActive();
   }


   /** Renders UI to the animation buffer. */
   public final void update()
   {
      // prevent conflicting refreshes
      if(System.currentTimeMillis() - lastRepaint <= 125)
      {
         // A call within 125 ms of the last render is dropped, not deferred.
         return;
      }
      lastRepaint = System.currentTimeMillis();

      // allocate graphics components
      setBarHeight(height - 50 - 50);
      // Visible area is the screen minus two 50 px bars.
      Image image = Image.createImage(width, height);
      Graphics widget = image.getGraphics();
      // setColor ignores the high byte, so this paints 0xFFAF00.
      widget.setColor(0x0FFFAF00);
      widget.fillRect(0, 0, width, height);

      // allocate buffer widget for the form contents
      int lineHeight = getLineHeight(font);
      // Buffer height comes from getRowCount, and setValue receives that full height.
      Image buf = Image.createImage(width, getRowCount() * rowHeight);
      this.setValue(buf.getHeight());
      Graphics bufWidget = buf.getGraphics();
      bufWidget.setColor(0x0FFFAF00);
      bufWidget.fillRect(0, 0, buf.getWidth(), buf.getHeight());

      // render the selection bar
      bufWidget.setColor(OptionsForm.tintColors[colorIndex]);
      // colorIndex indexes OptionsForm.tintColors and must stay within 0..6.
      bufWidget.fillRect(9, scrollY - 2, buf.getWidth() - 20 - 1,
         rowHeight);

      // offset of the first item
      int scrollY2 = (int) (0.5F * lineHeight);

      // draw items
      bufWidget.setColor(0x0);
      paintItems(scrollY2 + (compact ? ((rowHeight - lineHeight * 2) / 3) :
         ((rowHeight - lineHeight) / 2)), lineHeight, bufWidget);

      // copy the items to the main widget
      widget.drawImage(buf, 0, -this.getOffset() + 50,
         Graphics.TOP | Graphics.LEFT);

      // render Left and Right soft button labels, and scroll arrows
      widget.setColor(0x0FFFAF00);
      // Repainting the bars after the buffer hides rows scrolled under them.
      widget.fillRect(0, 0, width, 50);
      if(upArrow != null)
      {
         widget.drawImage(upArrow, width / 2, (50 - upArrow.getHeight()) / 2,
            Graphics.TOP | Graphics.HCENTER);
      }
      widget.setColor(0x0FFFAF00);
      widget.fillRect(0, height - 50, width, 50);
      widget.setColor(0x0);
      widget.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
         Font.SIZE_MEDIUM));
      // Labels are bottom-anchored. For example, a 15 px font sits 5 px above the screen bottom.
      widget.drawString(leftLabel, 1, height - (25 -
         widget.getFont().getHeight()) / 2, Graphics.BOTTOM |
         Graphics.LEFT);
      widget.drawString(rightLabel, width - 1, height - (25 -
         widget.getFont().getHeight()) / 2, Graphics.BOTTOM |
         Graphics.RIGHT);
      if(downArrow != null)
      {
         widget.drawImage(downArrow, width / 2, height - 50 +
            (50 - downArrow.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
      }

      // set up animation buffer
      setBuffer(image);
   }


   /** Gets the raw number of rows in the list. */
   protected abstract int getRowCount();


   /** Renders menu items to the graphics object.
    *  @param scrollY Start of rendering offset.
    *  @param lineHeight Height of one text line.
    *  @param graphics Drawing surface to render into.
    */
   public abstract void paintItems(int scrollY, int lineHeight,
      Graphics graphics);


// property access methods


   /** Property access method to get the current menu position. */
   public final int getSelectedIndex()
   {
      return selectedIndex;
   }


   /** Property access method to get the tint index. */
   public final int getColorIndex()
   {
      return colorIndex;
   }
}
