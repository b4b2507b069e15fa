package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.ServerRecord;
import com.lordadex.honeylocation.mobile.sync.MapRequest;
import com.lordadex.honeylocation.mobile.sync.PictureRequest;
import com.lordadex.honeylocation.mobile.sync.RetryingTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The records of the server's status: choosing one shows its picture
 * when browsing pictures, its map otherwise.
 */
public final class StatusList extends ListScreen {
    private final boolean showAll;
    private final ServerRecord[] records;

    public StatusList(boolean showAll, ServerRecord[] records, HoneyLocationMIDlet midlet,
            Displayable back) {
        super(true, midlet, back);
        this.showAll = showAll;
        this.records = records;
        this.updateContent();
    }

    public final int itemCount() {
        return this.records.length;
    }

    public final void onSelect(int index) {
        // contentRows reports one row more than there are records, so an index past the end is
        // ignored.
        if (index >= this.records.length)
            return;
        RetryingTask request;
        if (this.showAll) {
            request = new PictureRequest(this.records[index].getTimestamp(), (short) 0,
                    this.getMidlet(), this);
        } else {
            request = new MapRequest(this.getMidlet(), this, this.records[index], (short) 0);
        }
        // The label is set before the form is built so the form shows it from the start.
        request.setLabel(ResourceStore.getInstance().getText(38));
        FormDisplay form = new FormDisplay(request);
        this.getMidlet().getDisplay().setCurrent(form);
    }

    /**
     * Draws every record in one call. Each record takes two lines, and each line advances by 1.3
     * times lineHeight. Example: lineHeight 20 gives 26 per line, 52 per record.
     */
    public final void drawItem(int y, int lineHeight, Font font, Graphics graphics) {
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < this.records.length; i++) {
            graphics.setFont(font);
            graphics.drawString(this.records[i].getDetail(), 10, y, Graphics.LEFT | Graphics.TOP);
            y = (int) ((float) y + (float) lineHeight * 1.3F);
            graphics.setFont(small);
            graphics.drawString(this.records[i].getNote(), 12, y, Graphics.LEFT | Graphics.TOP);
            y = (int) ((float) y + (float) lineHeight * 1.3F);
        }
    }

    /**
     * One row more than the records.
     */
    protected final int contentRows() {
        return this.records.length + 1;
    }
}
