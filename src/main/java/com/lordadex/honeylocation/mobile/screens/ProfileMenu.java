package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.ServerRecord;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.sync.MapRequest;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu for one server record. Row 0 is the title and goes back; the rows after it depend on the
 * record kind.
 */
public final class ProfileMenu extends ListScreen {
    private Displayable returnScreen;
    private ServerRecord profile;
    private String title;
    private String valueLabelA;
    private String valueLabelB;
    private String footerText;

    public ProfileMenu(ServerRecord profile, Displayable returnScreen, HoneyLocationMIDlet midlet, Displayable parent) {
        super(false, midlet, parent);
        this.profile = profile;
        this.returnScreen = returnScreen;
        ResourceStore store = ResourceStore.getInstance();
        this.title = store.getText(48);
        this.valueLabelA = store.getText(49);
        this.valueLabelB = store.getText(57);
        this.footerText = store.getText(58);
        this.updateContent();
    }

    public final int itemCount() {
        // Kind 0 shows both value rows; any other kind shows at most one.
        return this.profile.getKind() == 0?4:3;
    }

    public final void onSelect(int index) {
        // menu positions depend on the record kind; -1 marks an entry that is not shown
        byte decreaseIndex = -1;
        byte increaseIndex = -1;
        byte infoIndex = -1;
        // Kind 0: decrease at 1, increase at 2, info at 3. Kinds 1 and 2 keep a single change row
        // at 1, with info at 2. Any other kind leaves only row 0 active.
        if(this.profile.getKind() == 0) {
            decreaseIndex = 1;
            increaseIndex = 2;
            infoIndex = 3;
        } else if(this.profile.getKind() == 1) {
            decreaseIndex = 1;
            infoIndex = 2;
        } else if(this.profile.getKind() == 2) {
            increaseIndex = 1;
            infoIndex = 2;
        }

        if(index == decreaseIndex) {
            // Decrease sends -1 and increase sends +1 as the MapRequest direction.
            this.openEditor((short) -1);
        } else if(index == increaseIndex) {
            this.openEditor((short)1);
        } else if(index == 0) {
            if(this.returnScreen instanceof BaseCanvas) {
                ((BaseCanvas)this.returnScreen).getParentScreen();
            }

            this.getMidlet().getDisplay().setCurrent(this.returnScreen);
        } else if(index == infoIndex) {
            ResourceStore rs = ResourceStore.getInstance();
            // Detail in bold, name in italics, a spacer line, then a label and the formatted
            // last-seen time.
            String[] lines = new String[]{"<B>" + this.profile.getDetail() + "</B>", "<I>" + this.profile.getName() + "</I>", "&nbsp;", rs.getText(88) + ":", HoneyLocationMIDlet.formatDate(this.profile.getLastSeen())};
            ListCanvas infoScreen = new ListCanvas(lines, this.getMidlet(), this.getParentScreen());
            this.getMidlet().getDisplay().setCurrent(infoScreen);
        }
    }

    public final void drawItem(int y, int lineHeight, Font font, Graphics graphics) {
        graphics.setFont(font);
        graphics.drawString(this.title, 10, y, Graphics.TOP | Graphics.LEFT);
        // Truncated to int after each step, as in the main menu.
        y = (int)((float)y + (float)lineHeight * 1.3F);
        // Value rows are drawn under the same kind rules that onSelect uses for its indexes.
        if(this.profile.getKind() == 0 || this.profile.getKind() == 1) {
            graphics.drawString(this.valueLabelA, 10, y, Graphics.TOP | Graphics.LEFT);
            y = (int)((float)y + (float)lineHeight * 1.3F);
        }

        if(this.profile.getKind() == 0 || this.profile.getKind() == 2) {
            graphics.drawString(this.valueLabelB, 10, y, Graphics.TOP | Graphics.LEFT);
            y = (int)((float)y + (float)lineHeight * 1.3F);
        }

        graphics.drawString(this.footerText, 10, y, Graphics.TOP | Graphics.LEFT);
    }

    protected final int contentRows() {
        // One more than itemCount for every kind.
        return this.profile.getKind() == 0 ? 5 : 4;
    }

    private void openEditor(short direction) {
        MapRequest request;
        (request = new MapRequest(this.getMidlet(), this.returnScreen, this.profile, direction)).setLabel(ResourceStore.getInstance().getText(38));
        FormDisplay form = new FormDisplay(request);
        this.getMidlet().getDisplay().setCurrent(form);
    }
}
