package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.TextLayout;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Error report screen: the message beside an icon, then the detail, optional extra text and a
 * timestamp. UP and DOWN scroll it; FIRE, the left soft key or a tap on the lower left returns to
 * the parent screen.
 */
public final class ErrorScreen extends BaseCanvas {
    private Font bodyFont;
    private Image icon;
    private Font boldFont;
    private Font smallFont;
    private int colorIndex;
    private String message;
    private String detail;
    private String extra;
    private String heading;
    private String title;
    private long lastRedraw;

    public ErrorScreen(String message, String detail, String extra, HoneyLocationMIDlet midlet, Displayable parent) {
        super(midlet, parent);
        this.icon = null;
        this.message = message;
        this.detail = detail;
        this.extra = extra;
        ResourceStore store = ResourceStore.getInstance();
        LocationStore ls = LocationStore.getInstance();
        // Config entry 3 picks the scroll bar color and entry 2 the size of all three fonts.
        this.colorIndex = ls.loadConfInt(3);
        this.title = store.getText(41);
        this.heading = store.getText(47);
        int fontSize = ls.loadConfInt(2);
        this.bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
        this.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontSize);
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, fontSize);

        // If the icon cannot be read it stays null, and the layout falls back to the plain
        // 10-pixel margin with no icon space.
        try {
            InputStream in = this.getClass().getResourceAsStream("/error.png");
            this.icon = Image.createImage(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The scroll track is the screen height less the 25-pixel title bar and the 25-pixel
        // footer.
        this.setTrackLength(this.getHeight() - 25 - 25);
        this.updateContent();
        this.startRefresh(getLineHeight(this.bodyFont));
    }

    public final void keyPressed(int keyCode) {
        InputTimeout timeout = InputTimeout.getInstance();
        // Only one press is handled per key-down; a held key acts again only after keyReleased or
        // the 250 ms InputTimeout release.
        if(timeout.isKeyIdle()) {
            timeout.markKeyPressed();
            int gameAction = -1;

            // getGameAction throws for codes with no mapping; such keys keep -1, so only the
            // soft-key codes below can act on them.
            try {
                gameAction = this.getGameAction(keyCode);
            } catch (RuntimeException e) {
                ;
            }

            int action = -1;
            if(gameAction == UP) {
                action = 1;
            } else if(gameAction == DOWN) {
                action = 2;
            }

            // Each press moves the view 20 pixels, then stops the timed refresh and turns
            // scrolling off.
            if(action > 0) {
                switch(action) {
                    case 1:
                        this.stopRefresh();
                        this.setScrollPosition(this.getScrollPosition() - 20);
                        this.updateScroll();
                        this.setScrolling(false);
                        return;
                    case 2:
                        this.stopRefresh();
                        this.setScrollPosition(this.getScrollPosition() + 20);
                        this.updateScroll();
                        this.setScrolling(false);
                        return;
                }
            }

            // -6 and -21 are the left soft-key codes, as in ListScreen.
            if(keyCode == -6 || keyCode == -21 || gameAction == FIRE) {
                this.goBack();
                return;
            }
        }

    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        InputTimeout.getInstance().clearKey();
    }

    private void goBack() {
        this.getMidlet().getDisplay().setCurrent(this.getParentScreen());
    }

    public final void updateContent() {
        // Calls less than 81 ms after the last redraw are dropped and the old buffer stays on
        // screen.
        if(System.currentTimeMillis() - this.lastRedraw > 81L) {
            this.lastRedraw = System.currentTimeMillis();
            byte margin = 10;
            int width = this.getAdjustedWidth();
            int height = this.getAdjustedHeight();
            Image screen;
            Graphics screenGraphics;
            (screenGraphics = (screen = Image.createImage(width, height)).getGraphics()).setColor(13369344);
            screenGraphics.fillRect(0, 0, width, height);
            // the message line leaves room for the error icon
            int indent = this.icon == null ? margin : this.icon.getWidth() + 4 + 2;
            int lineHeight = getLineHeight(this.bodyFont);
            TextLayout messageBlock;
            (messageBlock = new TextLayout()).setText(this.message, this.bodyFont, this.smallFont, this.boldFont, this.getWidth() - 15 - indent);
            TextLayout detailBlock;
            (detailBlock = new TextLayout()).setText(this.detail, this.bodyFont, this.smallFont, this.boldFont, this.getWidth() - 15 - margin);
            byte extraMargin = 10;
            TextLayout extraBlock = new TextLayout();
            // With no extra text the layout stays empty and is not painted below.
            if(this.extra != null) {
                extraBlock.setText(this.extra, this.bodyFont, this.smallFont, this.boldFont, this.getWidth() - 15 - extraMargin);
            }

            // Two blank lines go around the detail and two more cover the date and the bottom gap:
            // 3 + 2 + 4 + 0 + 2 = 11 lines at 16 pixels is 176.
            int contentHeight = (messageBlock.getLineCount() + 2 + detailBlock.getLineCount() + extraBlock.getLineCount() + 2) * lineHeight;
            Image content = Image.createImage(this.getWidth() - 5, contentHeight);
            this.setContentSize(content.getHeight());
            Graphics contentGraphics = content.getGraphics();
            contentGraphics.setColor(13369344);
            contentGraphics.fillRect(0, 0, content.getWidth(), content.getHeight());
            // Without an icon the text starts 0.7 lines down. With one it is centred on the icon,
            // plus the icon's 2-pixel offset: a 32-pixel icon with 16-pixel lines gives (32 - 16)
            // / 2 + 2 = 10.
            int y = this.icon == null?(int)((float)lineHeight * 0.7F):(this.icon.getHeight() - lineHeight) / 2 + 2;
            y = messageBlock.paint(y, lineHeight, indent, -1, contentGraphics);
            y = detailBlock.paint(y + (int)((float)lineHeight * 1.6F), lineHeight, margin, -1, contentGraphics);
            if(this.extra != null) {
                y = extraBlock.paint(y, lineHeight, extraMargin, -1, contentGraphics);
            }

            contentGraphics.setFont(this.smallFont);
            contentGraphics.drawString(HoneyLocationMIDlet.formatDate(System.currentTimeMillis()), extraMargin, y, Graphics.TOP | Graphics.LEFT);
            // The icon is drawn on the screen image, not in the content, but with the same scroll
            // offset, so both move together below the title bar.
            screenGraphics.drawImage(content, 0, -this.getScrollPosition() + 25 + 2, Graphics.TOP | Graphics.LEFT);
            if(this.icon != null) {
                screenGraphics.drawImage(this.icon, 2, -this.getScrollPosition() + 25 + 2, Graphics.TOP | Graphics.LEFT);
            }

            // The bars are drawn last so they cover any content scrolled under them.
            drawTitleBar(this.heading, width, screenGraphics);
            this.drawScrollBar(5, this.colorIndex, width, screenGraphics);
            drawFooter(this.title, null, width, height, screenGraphics);
            this.setBuffer(screen);
        }
    }

    protected final void pointerPressed(int x, int y) {
        InputTimeout timeout = InputTimeout.getInstance();
        if(timeout.isPointerIdle()) {
            timeout.markPointerPressed();
            // a tap on the lower left corner goes back
            if(x < (float)this.getWidth() * 0.4F && y > this.getHeight() - 50) {
                this.goBack();
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        InputTimeout.getInstance().clearPointer();
    }
}
