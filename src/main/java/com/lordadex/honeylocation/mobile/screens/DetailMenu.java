package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.sync.PictureInfo;
import com.lordadex.honeylocation.mobile.sync.PictureRequest;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu for one picture. Which entries appear depends on the picture kind, and entry 0 always
 * returns.
 */
public final class DetailMenu extends ListScreen {
    private Displayable returnScreen;
    private PictureInfo detail;
    private String title;
    private String valueLabelA;
    private String valueLabelB;
    private String footerText;

    public DetailMenu(PictureInfo detail, Displayable returnScreen, HoneyLocationMIDlet midlet, Displayable parent) {
        super(false, midlet, parent);
        this.detail = detail;
        this.returnScreen = returnScreen;
        ResourceStore store = ResourceStore.getInstance();
        this.title = store.getText(1);
        this.valueLabelA = store.getText(117);
        this.valueLabelB = store.getText(118);
        this.footerText = store.getText(115);
        this.updateContent();
    }

    /**
     * Kind 3 gives 2 entries, kinds 1 and 2 give 3, and any other kind gives 4.
     */
    public final int itemCount() {
        return this.detail.getKind() == 3?2:(!(this.detail.getKind() != 1 && this.detail.getKind() != 2)?3:4);
    }

    public final void onSelect(int index) {
        // menu positions depend on the picture kind; -1 marks an entry that is not shown
        byte increaseIndex = -1;
        byte decreaseIndex = -1;
        byte infoIndex = -1;
        if(this.detail.getKind() == 3) {
            infoIndex = 1;
        } else if(this.detail.getKind() == 1) {
            increaseIndex = 1;
            infoIndex = 2;
        } else if(this.detail.getKind() == 2) {
            decreaseIndex = 1;
            infoIndex = 2;
        } else if(this.detail.getKind() == 0) {
            increaseIndex = 1;
            decreaseIndex = 2;
            infoIndex = 3;
        }

        // Positions left at -1 never match, since selected indexes start at 0.
        if(index == decreaseIndex) {
            this.openEditor((short)-1);
        } else if(index == increaseIndex) {
            this.openEditor((short)1);
        } else if(index == 0) {
            // Called only for its side effect of rebuilding the return screen's parent. The result
            // is discarded.
            if(this.returnScreen instanceof BaseCanvas) {
                ((BaseCanvas)this.returnScreen).getParentScreen();
            }

            this.getMidlet().getDisplay().setCurrent(this.returnScreen);
        } else if(index == infoIndex) {
            ResourceStore rs = ResourceStore.getInstance();

            // Blank fields become empty strings, so the six lines keep a fixed order.
            String[] lines = new String[]{HoneyLocationMIDlet.isBlank(this.detail.getName())?"":(rs.getText(100) + ": " + this.detail.getName()), HoneyLocationMIDlet.isBlank(this.detail.getUrl())?"":(rs.getText(120) + ": " + this.detail.getUrl()), HoneyLocationMIDlet.isBlank(this.detail.getDescription())?"":(rs.getText(121) + ": " + this.detail.getDescription()), "&nbsp;", rs.getText(116) + ":", HoneyLocationMIDlet.formatDate(this.detail.getTimestamp())};
            ListCanvas infoScreen = new ListCanvas(lines, this.getMidlet(), this.getParentScreen());
            this.getMidlet().getDisplay().setCurrent(infoScreen);
        }
    }

    /**
     * Rows are 1.3 line heights apart. Label A appears for the kinds that have an increase entry,
     * and label B for those with a decrease entry, matching onSelect.
     */
    public final void drawItem(int y, int lineHeight, Font font, Graphics graphics) {
        graphics.setFont(font);
        graphics.drawString(this.title, 10, y, Graphics.TOP | Graphics.LEFT);
        y = (int)((float)y + (float)lineHeight * 1.3F);
        if(this.detail.getKind() == 0 || this.detail.getKind() == 1) {
            graphics.drawString(this.valueLabelA, 10, y, Graphics.TOP | Graphics.LEFT);
            y = (int)((float)y + (float)lineHeight * 1.3F);
        }

        if(this.detail.getKind() == 2 || this.detail.getKind() == 0) {
            graphics.drawString(this.valueLabelB, 10, y, Graphics.TOP | Graphics.LEFT);
            y = (int)((float)y + (float)lineHeight * 1.3F);
        }

        graphics.drawString(this.footerText, 10, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * One extra row for the title line.
     */
    protected final int contentRows() {
        return this.itemCount() + 1;
    }

    /**
     * The direction is +1 or -1, and the form returns to returnScreen.
     */
    private void openEditor(short direction) {
        PictureRequest request;
        (request = new PictureRequest(this.detail.getId(), direction, this.getMidlet(), this.returnScreen)).setLabel(ResourceStore.getInstance().getText(38));
        FormDisplay form = new FormDisplay(request);
        this.getMidlet().getDisplay().setCurrent(form);
    }
}
