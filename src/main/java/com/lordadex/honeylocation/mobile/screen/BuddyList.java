package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.LocationMapTask;
import com.lordadex.honeylocation.mobile.request.ServerRecord;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Scrollable buddy list screen component. */

public final class BuddyList extends ScrollableMenu
{
   /** Online status icon. */
   private Image onlineIcon;

   /** Away status icon. */
   private Image awayIcon;

   /** Offline status icon. */
   private Image offlineIcon;

   /** Blocked status icon. */
   private Image blockedIcon;

   /** Buddy list response from server. */
   private ServerRecord[] buddies;

   /** Refresher thread. */
   private StatusRefresher refresher;

   /** Last selected item, used to reset scrolling when the selection
    *  changes.
    */
   private int lastSelected;

   /** Scroll offset. */
   private int scrollOffset;

   /** Whether to scroll. */
   private boolean scrollPending;

   /** Time to scroll next. */
   private long nextScrollTime;


   /** Constructor. */
   public BuddyList(ServerRecord[] buddies, HoneyLocationMIDlet midlet,
      Displayable parent)
   {
      super(true, midlet, parent);

      this.buddies = buddies;
      scrollPending = false;
      nextScrollTime = System.currentTimeMillis();

      // load images
      try
      {
         // Each icon is loaded in its own try, so one resource that fails to load leaves the
         // others loaded.
         onlineIcon = Image.createImage(this.getClass().
            getResourceAsStream("/status_online.png"));
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
      }
      try
      {
         awayIcon = Image.createImage(this.getClass().
            getResourceAsStream("/status_away.png"));
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
      }
      try
      {
         offlineIcon = Image.createImage(this.getClass().
            getResourceAsStream("/status_offline.png"));
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
      }
      try
      {
         blockedIcon = Image.createImage(this.getClass().
            getResourceAsStream("/status_blocked.png"));
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
      }

      update();

      // Started only after the buddies and icons are in place. onExit() stops it.
      refresher = new StatusRefresher(this);
      (new Thread(refresher)).start();
   }


   /** Gets the number of items in the menu. */
   public final int getItemCount()
   {
      return buddies.length;
   }


   /** Called when an item is selected. */
   public final void onItemSelected(int selected)
   {
      // launch task to load the location info/map
      LocationMapTask task = new LocationMapTask(getMidlet(), this,
         buddies[selected], (short) 0);
      task.setLabel(ResourceStore.getInstance().getText(38));
      LoadingScreen screen = new LoadingScreen(task);
      getMidlet().getDisplay().setCurrent(screen);
   }


   /** Renders menu items to the graphics object. */
   public final void paintItems(int scrollY, int lineHeight, Graphics widget)
   {
      int y = scrollY;
      Font original = widget.getFont();
      Font normal = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
         Font.SIZE_SMALL);

      // A change of selection restarts the name scrolling from the first character. The refresher
      // is woken so its timer starts over for the new row.
      if(lastSelected != getSelectedIndex())
      {
         lastSelected = getSelectedIndex();
         scrollOffset = 0;
         scrollPending = false;

         // wake the refresher to reset its timer
         synchronized(refresher)
         {
            refresher.notify();
         }
      }

      // render buddies
      for(int n = 0; n < buddies.length; n++)
      {
         // get buddy status icon
         ServerRecord buddy = buddies[n];
         Image icon = null;
         // Status 0 is online, 1 away and 2 offline. Any other value is shown as blocked.
         if((buddy.getStatus()) == 0)
         {
            icon = onlineIcon;
         }
         else if((buddy.getStatus()) == 1)
         {
            icon = awayIcon;
         }
         else if((buddy.getStatus()) == 2)
         {
            icon = offlineIcon;
         }
         else
         {
            icon = blockedIcon;
         }

         // draw buddy status icon
         widget.setFont(original);
         widget.drawImage(icon, 10, y, Graphics.TOP | Graphics.LEFT);

         // draw buddy name
         widget.drawString(buddy.getNote(), 10 + icon.getWidth() + 2, y,
            Graphics.TOP | Graphics.LEFT);

         // Each buddy takes two lines of 1.3 × lineHeight each. With lineHeight 10, y advances 13
         // after the name and 13 after the detail.
         y = (int) (y + lineHeight * 1.3F);

         // set font for details
         widget.setFont(normal);

         // render detail (scrolling when current selection)
         String detail = buddy.getDetail();
         // For the selected row, scrollPending set means a pause has just ended. The detail is
         // shown once for 2.1 s, and the next paint starts scrolling the name again.
         if(n == getSelectedIndex())
         {
            if(scrollPending)
            {
               detail = buddy.getDetail();
               drawText(detail, y, widget);
               nextScrollTime = System.currentTimeMillis() + 2100;
               scrollPending = false;
            }
            // check for empty name field
            else if(buddy.getName() == null || buddy.getName().length() <= 0)
            {
               detail = buddy.getDetail();
               drawText(detail, y, widget);
            }
            else
            {
               // draw text using scrolling
               detail = buddy.getName();
               detail = detail.substring(scrollOffset);
               // The clip buffer is 27 px narrower than the canvas, so a 176 px canvas gives 149
               // px. Text wider than that is cut off at the buffer edge.
               Image buf = Image.createImage(this.getWidth() - 20 - 7,
                  normal.getHeight());
               int width = normal.stringWidth(detail);
               // While the remaining text is too wide, one character is dropped per step: 1 s
               // before the first step, then 0.5 s.
               if(width > buf.getWidth())
               {
                  if(scrollOffset == 0)
                  {
                     nextScrollTime = System.currentTimeMillis() + 1000L;
                  }
                  else
                  {
                     nextScrollTime = System.currentTimeMillis() + 500L;
                  }
                  scrollOffset++;
                  scrollPending = false;
               }
               else
               {
                  // not scrolling; test for end of scroll pause
                  if(scrollOffset == 0)
                  {
                     nextScrollTime = System.currentTimeMillis() + 4500L;
                     scrollPending = true;
                  }
                  else
                  {
                     nextScrollTime = System.currentTimeMillis() + 1500L;
                     scrollOffset = 0;
                     scrollPending = true;
                  }
               }

               // draw clipped text to buffer
               Graphics bufWidget = buf.getGraphics();
               // The buffer is filled with the current tint color before the text is drawn.
               bufWidget.setColor(OptionsForm.tintColors[getColorIndex()]);
               bufWidget.fillRect(0, 0, buf.getWidth(), buf.getHeight());
               bufWidget.setColor(0x000000);
               bufWidget.setFont(normal);
               bufWidget.drawString(detail, 0, 0,
                  Graphics.TOP | Graphics.LEFT);

               // draw buffer image onto widget
               widget.drawImage(buf, 12, y, Graphics.TOP | Graphics.LEFT);
            }
         }
         else
         {
            drawText(detail, y, widget);
         }

         // adjust vertical offset for next item
         y = (int) (y + lineHeight * 1.3F);
      }
   }


   /** Utility method to draw text. */
   private static void drawText(String detail, int y, Graphics widget)
   {
      widget.drawString(detail, 12, y, Graphics.TOP | Graphics.LEFT);
   }


   /** Called when exiting screen. */
   protected final void onExit()
   {
      refresher.stop();
   }


   /** Gets the raw number of rows in the list. */
   protected final int getRowCount()
   {
      return buddies.length + 1;
   }


   /** Gets the time of the next scroll step. */
   public final long getNextScrollTime()
   {
      // Set while painting to the time the next scroll step is due.
      return nextScrollTime;
   }
}
