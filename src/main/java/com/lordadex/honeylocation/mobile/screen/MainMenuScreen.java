/*
 * Main menu whose rows depend on two device checks, location support and key presence. Painting
 * and selection must stay in step: paintItems draws a login-state title row when either check
 * holds, then the remaining labels, and onItemSelected maps a row index to the screen it opens,
 * with the mapping shifting according to which checks hold. Each choice builds the next screen
 * with this menu as its parent and makes it current.
 */
package com.lordadex.honeylocation.mobile.screen;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.LoginTask;
import com.lordadex.honeylocation.mobile.request.StatusChecker;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends ScrollableMenu {

    private String itemExit;
    private String titleGuest;
    private String itemSearch;
    private String titleUser;
    private String footerHint;
    private String itemHistory;
    private String itemStatus;
    private String itemSettings;
    private String itemAbout;
    
    /**
     * All labels are fetched from the resource table once here, so a later change to that table is
     * not seen until a new menu is built; update() runs only after every label is set.
     */
    public MainMenuScreen(HoneyLocationMIDlet midlet, Displayable parent) {
        super(false, midlet, parent);
        ResourceStore table = ResourceStore.getInstance();
        titleGuest = table.getText(40);
        titleUser = table.getText(39);        
        itemStatus = table.getText(32);
        itemSettings = table.getText(33);
        itemSearch = table.getText(34);
        itemHistory = table.getText(35);
        itemAbout = table.getText(36);
        itemExit = table.getText(37);
        footerHint = table.getText(5);
        update();
    }
    
    /**
     * Counts selectable rows: 8 with location support, 6 with keys only, 5 otherwise; getRowCount
     * returns one more in each case, matching the footer hint drawn last.
     */
    public final int getItemCount() {
        if (HoneyLocationMIDlet.isLocationSupported()) {
            return 8;
        } else if (HoneyLocationMIDlet.isKeysPresent()) {
            return 6;
        } else {
            return 5;
        }
    }
    
    public final void onItemSelected(int index) {
        boolean isLoc = HoneyLocationMIDlet.isLocationSupported();
        boolean isReady = HoneyLocationMIDlet.isKeysPresent();
        ResourceStore table = ResourceStore.getInstance();
        // Row 0 is the login entry only when a title row is shown; the task is built with false if
        // already logged in and true otherwise, and falls back to this menu.
        if (isLoc || isReady) {
            if (index == 0) {
                if (getMidlet().getSyncState().isLoggedIn()) {
                    LoginTask task = new LoginTask(false, getMidlet(), getParent());
                    task.setLabel(table.getText(38));
                    task.setFallbackScreen(this);
                    LoadingScreen screen = new LoadingScreen(task);
                    getMidlet().getDisplay().setCurrent(screen);
                } else {
                    LoginTask task = new LoginTask(true, getMidlet(), getParent());
                    task.setLabel(table.getText(38));
                    task.setFallbackScreen(this);
                    LoadingScreen screen = new LoadingScreen(task);
                    getMidlet().getDisplay().setCurrent(screen);
                }
                return;
            }
        }
        // Branch order matters when both checks hold: the location indexes are tested first, so
        // index 2 opens the status check rather than the custom message form that isReady with
        // index 2 would select.
        if (isLoc && index == 1) {
            LocationCanvas canvas = new LocationCanvas(getMidlet(), this);
            getMidlet().getDisplay().setCurrent(canvas);
        } else if (isLoc && index == 4) {
            SettingsForm form = new SettingsForm(table.getText(35),
                getMidlet(), this);
            getMidlet().getDisplay().setCurrent(form);
        } else if ((isLoc && index == 2) || (isReady && index == 1)
            || (!isLoc && !isReady && index == 0)) {
            StatusChecker task = new StatusChecker(getMidlet(), this);
            task.setLabel(table.getText(38));
            LoadingScreen screen = new LoadingScreen(task);
            getMidlet().getDisplay().setCurrent(screen);
        } else if ((isLoc && index == 3) || (isReady && index == 2)
            || (!isLoc && !isReady && index == 1)) {
            CustomMessageForm form = new CustomMessageForm(table.getText(42),
                getMidlet(), this);
            getMidlet().getDisplay().setCurrent(form);
        } else if ((isLoc && index == 5) || (isReady && index == 3)
            || (!isLoc && !isReady && index == 2)) {
            ServerSettingsForm form = new ServerSettingsForm(table.getText(36),
                getMidlet(), this);
            getMidlet().getDisplay().setCurrent(form);
        } else if ((isLoc && index == 6) || (isReady && index == 4)
            || (!isLoc && !isReady && index == 3)) {
            // Unlike the other entries, the options form is shown through its own show() method
            // rather than through setCurrent here.
            OptionsForm options = 
                new OptionsForm(table.getText(37), getMidlet(), this);
            options.show(getMidlet().getDisplay());
        } else if ((isLoc && index == 7) || (isReady && index == 5)
            || (!isLoc && !isReady && index == 4)) {
            AboutScreen canvas = new AboutScreen(getMidlet(), this);
            getMidlet().getDisplay().setCurrent(canvas);
        }
    }

    /**
     * Each row moves down by lineHeight times 1.3, truncated at every step: with y 0 and
     * lineHeight 15, the rows fall at 0, 19, 38 and 57, so rounding losses add up down the list.
     */
    public final void paintItems(int y, int lineHeight, Graphics g) {
        boolean isLoc = HoneyLocationMIDlet.isLocationSupported();
        boolean isReady = HoneyLocationMIDlet.isKeysPresent();
        int current = y;
        if (isLoc || isReady) {
        	if (getMidlet().getSyncState().isLoggedIn()) {
                g.drawString(titleUser, 10, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(titleGuest, 10, y, Graphics.TOP | Graphics.LEFT);
            }
        	current = (int) (y + (lineHeight * 1.3f));
        }
        // The status and history labels appear only with location support; settings, search,
        // about, exit and the footer hint are always drawn.
        if (isLoc) {
            g.drawString(itemStatus, 10, current,
                Graphics.TOP | Graphics.LEFT);
            current = (int) (current + (lineHeight * 1.3f));
        }
        g.drawString(itemSettings, 10, current, Graphics.TOP | Graphics.LEFT);
        current = (int) (current + (lineHeight * 1.3f));
        g.drawString(itemSearch, 10, current, Graphics.TOP | Graphics.LEFT);
        if (isLoc) {
            current = (int) (current + (lineHeight * 1.3f));
            g.drawString(itemHistory, 10, current,
                Graphics.TOP | Graphics.LEFT);
        }
        current = (int) (current + (lineHeight * 1.3f));
        g.drawString(itemAbout, 10, current, Graphics.TOP | Graphics.LEFT);
        current = (int) (current + (lineHeight * 1.3f));
        g.drawString(itemExit, 10, current, Graphics.TOP | Graphics.LEFT);
        current = (int) (current + (lineHeight * 1.3f));
        g.drawString(footerHint, 10, current, Graphics.TOP | Graphics.LEFT);
    }

    protected final int getRowCount() {
        if (HoneyLocationMIDlet.isLocationSupported()) {
            return 9;
        } else if (HoneyLocationMIDlet.isKeysPresent()) {
            return 7;
        } else {
            return 6;
        }
    }

    /**
     * On leaving, a parent that is an AnimatedCanvas is asked to update; any other parent is left
     * untouched.
     */
    protected final void onExit() {
        Displayable parent = getParent();
        if (parent instanceof AnimatedCanvas) {
            ((AnimatedCanvas) parent).update();
        }
    }
}
