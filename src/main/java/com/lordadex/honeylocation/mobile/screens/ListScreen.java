package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.OptionsForm;
import com.lordadex.honeylocation.mobile.sync.SyncWorker;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling list with a selection bar. A 50-pixel top band holds the up arrow; a 50-pixel bottom
 * band holds the down arrow and the soft-key labels. Subclasses supply the items, row count,
 * drawing and selection.
 */
public abstract class ListScreen extends BaseCanvas
{
    private int scrollY;
    private int selectedIndex;
    private Font font;
    private int itemHeight;
    private Image upArrow;
    private Image downArrow;
    private int upArrowWidth;
    private String leftLabel;
    private String rightLabel;
    private long lastPaintTime;
    private boolean doubleRow;
    private int colorIndex;

    public ListScreen(boolean doubleRow, HoneyLocationMIDlet midlet,
        Displayable parent)
    {
        super(midlet, parent);

        this.doubleRow = doubleRow;

        ResourceStore strings = ResourceStore.getInstance();
        LocationStore store = LocationStore.getInstance();
        
        this.colorIndex = store.loadConfInt(3);

        // Labels for the right and left command keys.
        this.rightLabel = strings.getText(10);
        this.leftLabel = strings.getText(83);

        Integer fontSize = store.loadConfInt(2);

        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            fontSize.intValue());
        int fontHeight = getLineHeight(this.font);

        // The row pitch is 1.3 line heights, doubled for two-line rows: 16-pixel lines give 20, or
        // 40.
        this.itemHeight = (int) ((float) fontHeight * 1.3f);

        if (this.doubleRow)
        {
            this.itemHeight <<= 1;
        }

        // scrollY is the top of the selected row in list coordinates; the first row starts half a
        // line down, 8 for 16-pixel lines.
        this.scrollY = (int) ((float) fontHeight * 0.5f);

        // Create the arrows.
        try
        {
            // A missing arrow leaves the image null and it is not drawn. upArrowWidth then stays
            // 0, narrowing the arrow tap zone to the centre column.
            this.upArrow = Image.createImage(getClass().getResourceAsStream(
                "/arrow-up.png"));
            this.upArrowWidth = this.upArrow.getWidth();
        }
        catch (IOException io)
        {
            io.printStackTrace();
        }
        try
        {
            this.downArrow = Image.createImage(getClass().getResourceAsStream(
                "/arrow-down.png"));
        }
        catch (IOException io)
        {
            io.printStackTrace();
        }
    }

    public abstract int itemCount();

    public void keyPressed(int keyCode)
    {
    	// Mark the key as pressed.
        InputTimeout it = InputTimeout.getInstance();

        if (it.isKeyIdle())
        {
	        it.markKeyPressed();

        	int gameAction = -1;

            try
            {
                gameAction = getGameAction(keyCode);
            }
            catch (RuntimeException re)
            {
                // Ignore.
            }

            // Right soft key (-7, -22) or RIGHT goes back. Left soft key (-6, -21), LEFT and FIRE
            // select.
            if (gameAction == UP)
            {
                moveUp();
            }
            else if (gameAction == DOWN)
            {
                moveDown();
            }
            else if (keyCode == -7 || keyCode == -22
                || gameAction == RIGHT)
            {
                goBack();
            }
            else if (keyCode == -6 || keyCode == -21
                || gameAction == LEFT)
            {
                onSelect(this.selectedIndex);
            }
            else if (gameAction == FIRE)
            {
                onSelect(this.selectedIndex);
            }
        }
    }

    public void keyReleased(int keyCode)
    {
        super.keyReleased(keyCode);

    	// Clear the key event.
        InputTimeout it = InputTimeout.getInstance();
        it.clearKey();
    }

    /**
     * The onExit hook runs before the parent is shown, then the sync worker is woken.
     */
    private void goBack()
    {
        // Provide a hook for derived classes to handle exit.
        onExit();

        getMidlet().getDisplay().setCurrent(getParentScreen());

        // Wake the sync worker.
        SyncWorker.getInstance().wake();
    }

    protected void onExit()
    {
        // No operation in this case.
    }

    private void moveDown()
    {
        int fontHeight = getLineHeight(this.font);
        int ypos;

        this.selectedIndex++;

        // At the last row the index is clamped and nothing is redrawn. With an empty list it ends
        // at -1.
        if (this.selectedIndex >= itemCount())
        {
            this.selectedIndex = itemCount() - 1;
        }
        else
        {
            // scrollY is rebuilt from the index with the same truncated steps as the rows: with
            // 16-pixel lines it is 8 + 20 * i, or 8 + 40 * i for double rows.
            this.scrollY = (int) ((float) fontHeight * 0.5f);

            for (int i = 0; i < this.selectedIndex; i++)
            {
                this.scrollY += (int) ((float) fontHeight * 1.3f);

                if (this.doubleRow)
                {
                    this.scrollY += (int) ((float) fontHeight * 1.3f);
                }
            }

            // Check if the list needs to scroll.
            ypos = this.scrollY - getScrollPosition();

            // A 12-pixel margin is kept at the bottom of the track. The view first moves 20
            // pixels, then further if the row is still cut off.
            if (ypos + this.itemHeight > getTrackLength() - 12)
            {
                // Scroll the display fully in this case.
                setScrollPosition(getScrollPosition() + 20);
                keepBelowVisible();

                // Now update the scroll information to show the correct scroller
                // position.
                updateScroll();
            }
            else
            {
                // Update the screen content.
                updateContent();

                // Repaint.
                repaint();
            }
        }

        // Stop the scroll and any current repainting.
        stopRefresh();
        setScrolling(false);
    }

    private void moveUp()
    {
        int fontHeight = getLineHeight(this.font);

        this.selectedIndex--;

        if (this.selectedIndex < 0)
        {
            this.selectedIndex = 0;
        }
        else
        {
            this.scrollY = (int) ((float) fontHeight * 0.5f);

            for (int i = 0; i < this.selectedIndex; i++)
            {
                this.scrollY += (int) ((float) fontHeight * 1.3f);

                if (this.doubleRow)
                {
                    this.scrollY += (int) ((float) fontHeight * 1.3f);
                }
            }

            // Check if the list needs to scroll.
            if (this.scrollY - getScrollPosition() < 0)
            {
                // Scroll the display fully in this case.
                setScrollPosition(getScrollPosition() - 20);

                keepAboveVisible();

                // Now update the scroll information to show the correct scroller
                // position.
                updateScroll();
            }
            else
            {
                // Update the screen content.
                updateContent();

                // Repaint.
                repaint();
            }
        }

        // Stop the scroll and any current repainting.
        stopRefresh();
        setScrolling(false);
    }

    /**
     * Used for derived classes to handle the select operation.
     *
     * @param index the selected index in the list that was selected.
     */
    public abstract void onSelect(int index);

    protected void pointerPressed(int x, int y)
    {
    	// Mark the pointer event.
        InputTimeout it = InputTimeout.getInstance();
        
        if (it.isPointerIdle())
        {
	        it.markPointerPressed();

	        // The arrow tap zone is centred and 1.3 arrow widths wide: on a 240-pixel screen a
	        // 20-pixel arrow gives 107 to 133.
	        int leftPos = (getWidth() - (int) ((float) this.upArrowWidth * 1.3f)) / 2;
	        int rightPos = getWidth() - leftPos;
	
	        if (x >= leftPos && x <= rightPos)
	        {
	            // Inside that zone the top band moves up and the bottom band moves down.
	            if (y >= 0 && y < 50)
	            {
	                moveUp();
	            }
	            else if (y > getHeight() - 50)
	            {
	                moveDown();
	            }
	        }
	        // Outside the zone the bottom corners act as soft keys: left selects, right goes back.
	        if (x < leftPos && y > getHeight() - 50)
	        {
	            onSelect(this.selectedIndex);
	        }
	        else if (x > rightPos && y > getHeight() - 50)
	        {
	            goBack();
	        }
	
	        // Look for a match.
	        int ytop = this.scrollY - getScrollPosition() + 50;
	        int ybot = ytop + this.itemHeight;
	
	        if (y >= ytop && y <= ybot)
	        {
	            // Indicate a selection.
	            onSelect(this.selectedIndex);
	        }
	        else if (y >= 50 && y <= getHeight() - 50)
	        {
	            int fontHeight = getLineHeight(this.font);
	
	            int ypos = (int) ((float) fontHeight * 0.5f);
	
	            for (int i = 0; i < itemCount(); i++)
	            {
	                if (i > 0)
	                {
	                    ypos += (int) ((float) fontHeight * 1.3f);
	
	                    if (this.doubleRow)
	                    {
	                        ypos += (int) ((float) fontHeight * 1.3f);
	                    }
	                }
	
	                ytop = ypos - getScrollPosition() + 50;
	                ybot = ytop + this.itemHeight;
	
	                if (y > ytop && y < ybot)
	                {
	                    // Override the selected index.
	                    this.selectedIndex = i;
	                    this.scrollY = ypos;
	
	                    // Keep this item fully inside the view.
	                    keepAboveVisible();
	                    keepBelowVisible();
	
	                    // Update the screen content.
	                    updateContent();
	
	                    // Repaint.
	                    repaint();
	                    break;
	                }
	            }
	        }
        }
    }

    /**
     * Example: track 220, scrollY 300, row 20 gives position 300 + 20 - 220 + 12 = 112, so the row
     * bottom sits 12 pixels above the track end.
     */
    private void keepBelowVisible()
    {
        // Get the ordinates of the item wrt the screen.
        int ytop = this.scrollY - getScrollPosition();

        int ybot = ytop + this.itemHeight;

        if (ybot > getTrackLength() - 12)
        {
            // Scroll so that the bottom of the item is inside the view.
            setScrollPosition(this.scrollY + this.itemHeight - getTrackLength()
                + 12);
        }
    }

    private void keepAboveVisible()
    {
        // Get the ordinate of the item wrt the screen.
        int ytop = this.scrollY - getScrollPosition();

        if (ytop < 0)
        {
            // Scroll so that the top of the item is at the top of the view.
            setScrollPosition(this.scrollY);
        }
    }

    protected void pointerReleased(int x, int y)
    {
        super.pointerReleased(x, y);
        
    	// Clear the pointer event.
        InputTimeout it = InputTimeout.getInstance();
        it.clearPointer();
    }

    /**
     * Height of the list image in rows of itemHeight; must be at least 1, since Image.createImage
     * rejects a zero height.
     */
    protected abstract int contentRows();

    /**
     * Draws all items starting at yPos, the text top of the first row.
     */
    public abstract void drawItem(int yPos, int fontHeight, Font font,
        Graphics graphics);

    public final void updateContent()
    {
        // Give the UI some time to update the screen.
        if (System.currentTimeMillis() - this.lastPaintTime > 81)
        {
            this.lastPaintTime = System.currentTimeMillis();

            int screenWidth = getAdjustedWidth();
            int screenHeight = getAdjustedHeight();

            // The track is the screen height less the 50-pixel top and bottom bands.
            setTrackLength(screenHeight - 50 - 50);

            Image screenImage = Image.createImage(screenWidth, screenHeight);
            Graphics screenGraphics = screenImage.getGraphics();

            // Clear the canvas.
            screenGraphics.setColor(0xFFFAF00);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

            int fontHeight = getLineHeight(this.font);

            Image listImage = Image.createImage(screenWidth, contentRows()
                * this.itemHeight);

            // Allow for possible row spacing. Important for simple generated
            // content.
            setContentSize(listImage.getHeight());

            Graphics g = listImage.getGraphics();

            // Clear the canvas.
            g.setColor(0xFFFAF00);
            g.fillRect(0, 0, listImage.getWidth(), listImage.getHeight());

            // Paint the selected item.
            g.setColor(OptionsForm.tintColors[colorIndex]);

            // Draw the extent of the item under selection.
            g.fillRect(9, this.scrollY - 2, listImage.getWidth()
                - 20 - 1, this.itemHeight);

            int ypos = (int) ((float) fontHeight * 0.5f);

            g.setColor(0);

            // Draw the items.
            drawItem(
                ypos
                    + (this.doubleRow ? (this.itemHeight - fontHeight * 2) / 3
                        : (this.itemHeight - fontHeight) / 2) , fontHeight,
                this.font, g);

            // The list is drawn first and the bands over it, so rows scrolled past the view are
            // hidden.
            screenGraphics.drawImage(listImage, 0,
                -getScrollPosition() + 50,
                Graphics.TOP | Graphics.LEFT);
            screenGraphics.setColor(0xFFFAF00);

            // Fill the title area.
            screenGraphics.fillRect(0, 0, screenWidth, 50);

            if (this.upArrow != null)
            {
                // Paint the arrow.
                screenGraphics.drawImage(this.upArrow, screenWidth / 2,
                    (50 - this.upArrow.getHeight()) / 2,
                    Graphics.HCENTER | Graphics.TOP);
            }

            // Fill the bottom area.
            screenGraphics.setColor(0xFFFAF00);
            screenGraphics.fillRect(0, screenHeight - 50, screenWidth, 50);

            // Text for left key.
            screenGraphics.setColor(0);

            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM));

            // Draw the command text.
            screenGraphics.drawString(this.leftLabel, 1, screenHeight
                - (25 - screenGraphics.getFont()
                    .getHeight()) / 2, Graphics.LEFT | Graphics.BOTTOM);
            screenGraphics.drawString(this.rightLabel, screenWidth - 1,
                screenHeight
                    - (25 - screenGraphics.getFont()
                        .getHeight()) / 2, Graphics.RIGHT | Graphics.BOTTOM);

            if (this.downArrow != null)
            {
                // Paint the arrow.
                screenGraphics.drawImage(this.downArrow, screenWidth / 2,
                    screenHeight - 50
                        + (50 - this.downArrow
                            .getHeight()) / 2, Graphics.HCENTER
                        | Graphics.TOP);
            }

            // Update the back-buffer.
            setBuffer(screenImage);
        }
    }

    public final int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    public final int getColorIndex() 
    {
    	return this.colorIndex;
    }
}
