package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.ResourceStore;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Utility class that renders confirmation dialog boxes. */

public final class ConfirmDialog
{
   /** Reference to string table. */
   private static ResourceStore strings = ResourceStore.getInstance();

   /** X coordinate of "yes" button. */
   private int yesButtonX;

   /** X coordinate of "no" button. */
   private int noButtonX;

   /** Y coordinate of YES and NO buttons. */
   private int buttonY;


   /** Renders the dialog to the given graphics object.
    *  @param yes If true, the menu's "yes" option should be rendered as
    *    selected; if false, the "no" option should be selected.
    *  @param width Width of the form to render the dialog into.
    *  @param height Height of the form to render the dialog into.
    *  @param font Font to use for rendering string labels.
    *  @param colorIndex Index of the tint color for border and selection.
    *  @param widget Drawing object for the entire form.
    */
   public final void render(boolean yes, int width, int height, Font font,
      int colorIndex, Graphics widget)
   {
      // The dialog is drawn into a fixed 140x80 image and then centered on the form. A 176x208
      // form places it at (18, 64).
      Image image = Image.createImage(140, 80);
      Graphics g = image.getGraphics();

      g.setFont(font);

      // render background and border
      g.setColor(0x0FFFAF00);
      g.fillRect(0, 0, 140, 80);
      g.setColor(OptionsForm.tintColors[colorIndex]);
      g.drawRoundRect(2, 2, 135, 75, 5, 5);

      // render heading
      try
      {
         InputStream in = this.getClass().
            getResourceAsStream("/question-mark.png");
         g.drawImage(Image.createImage(in), 20, 10, Graphics.TOP |
            Graphics.HCENTER);
         in.close();
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
      }
      g.setColor(0x000000);
      g.drawString(strings.getText(1) + "?", 45, 10, Graphics.TOP | Graphics.LEFT);

      // render "yes" and "no" buttons
      g.setColor(OptionsForm.tintColors[colorIndex]);

      Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
         Font.SIZE_MEDIUM);
      // Centers the label vertically in a 30 px button. A font height of 16 gives 42 - 7 = 35.
      buttonY = 42 - (30 - f.getHeight()) / 2;
      String yesLabel = strings.getText(55);
      String noLabel = strings.getText(56);
      // Shifts the 45 px button left so a label drawn at x 46 sits in its middle. A 25 px label
      // gives 46 - 10 = 36.
      this.yesButtonX = 46 - (45 - f.stringWidth(yesLabel)) / 2;
      this.noButtonX = 99 - (45 - f.stringWidth(noLabel)) / 2;

      if(yes)
      {
         g.fillRoundRect(this.yesButtonX, this.buttonY, 45, 30, 25, 25);
      }
      else
      {
         g.fillRoundRect(this.noButtonX, buttonY, 45, 30, 25, 25);
      }

      g.setColor(0x000000);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
         Font.SIZE_MEDIUM));
      g.drawString(yesLabel, 46, 42,
         Graphics.TOP | Graphics.LEFT);
      g.drawString(noLabel, 99, 42,
         Graphics.TOP | Graphics.LEFT);

      // render the dialog to the form
      widget.drawImage(image, (width - 140) / 2,
         (height - 80) / 2, Graphics.TOP | Graphics.LEFT);
   }


   /** Property access method to obtain the position of the buttons. */
   public final int getButtonY()
   {
      // The button positions are relative to the dialog image, not the form. They hold the values
      // from the last render() and are 0 before the first one.
      return buttonY;
   }


   /** Property access method to obtain the position of the "no" button. */
   public final int getNoButtonX()
   {
      return noButtonX;
   }


   /** Property access method to obtain the position of the "yes" button. */
   public final int getYesButtonX()
   {
      return yesButtonX;
   }
}
