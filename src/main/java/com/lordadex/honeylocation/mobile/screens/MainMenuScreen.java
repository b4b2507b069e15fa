package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.CustomMessageForm;
import com.lordadex.honeylocation.mobile.screen.LocationCanvas;
import com.lordadex.honeylocation.mobile.screen.OptionsForm;
import com.lordadex.honeylocation.mobile.screen.ServerSettingsForm;
import com.lordadex.honeylocation.mobile.sync.LoginTask;
import com.lordadex.honeylocation.mobile.sync.StatusTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main menu for the application
 */
public final class MainMenuScreen extends ListScreen {
    private String logoutLabel;

    private String loginLabel;

    private String cameraLabel;

    private String tripCountersLabel;

    private String picturesLabel;

    private String statusListLabel;

    private String messageLabel;

    private String trackingSettingsLabel;

    private String serverSettingsLabel;

    private String optionsLabel;

    private String aboutLabel;

    /**
     * Create the screen
     *
     * @param midlet
     * @param back
     */
    public MainMenuScreen(HoneyLocationMIDlet midlet, Displayable back) {
        super(false, midlet, back);

        // Setup the values for the labels
        ResourceStore rs = ResourceStore.getInstance();
        // Both login and logout labels are loaded because drawItem picks one on every draw from
        // the current sync state.
        this.loginLabel = rs.getText(40);
        this.logoutLabel = rs.getText(39);
        this.cameraLabel = rs.getText(93);
        this.tripCountersLabel = rs.getText(32);
        this.picturesLabel = rs.getText(113);
        this.statusListLabel = rs.getText(33);
        this.messageLabel = rs.getText(34);
        this.trackingSettingsLabel = rs.getText(35);
        this.serverSettingsLabel = rs.getText(36);
        this.optionsLabel = rs.getText(37);
        this.aboutLabel = rs.getText(5);

        // Assign the text labels
        this.updateContent();
    }

    /* (non-Javadoc)
     * @see com.lordadex.honeylocation.mobile.screens.ListScreen#itemCount()
     */
    public final int itemCount() {
        // This must correspond with onSelect
        int numItems = 6;
        // Location adds three rows (login, trip counters, tracking settings); keys alone add only
        // the login row.
        if (HoneyLocationMIDlet.isLocationSupported()) {
            numItems += 3;
        } else if (HoneyLocationMIDlet.isKeysPresent()){
            numItems += 1;
        }
        if (HoneyLocationMIDlet.isVideoCaptureSupported()) {
            numItems += 1;
        }
        // Example: location plus video gives 10 rows (0-9); neither flag nor video gives 6
        // (pictures, status, message, server settings, options, about).
        return numItems;
    }

    /* (non-Javadoc)
     * @see com.lordadex.honeylocation.mobile.screens.ListScreen#onSelect(int)
     */
    public final void onSelect(int itemNumber) {
        // This logic must correspond with itemCount
        boolean locationSupport = HoneyLocationMIDlet.isLocationSupported();
        // Flags are re-read on every call; each branch must match the row order drawn by drawItem
        // for the same flags.
        boolean tracking = HoneyLocationMIDlet.isKeysPresent();
        boolean videoSupport = HoneyLocationMIDlet.isVideoCaptureSupported();

        ResourceStore rs = ResourceStore.getInstance();
        // Row 0 is the first drawn row: login/logout when location or keys exist, otherwise
        // camera, otherwise pictures.
        if (itemNumber == 0) {
            if (locationSupport || tracking) {
                LoginTask st;
                // A logged-in user gets a task built with false, others with true, matching the
                // logout/login label drawn for row 0.
                if (this.getMidlet().getSyncState().isLoggedIn()) {
                    st = new LoginTask(false, this.getMidlet(), this.getParentScreen());
                } else {
                    st = new LoginTask(true, this.getMidlet(), this.getParentScreen());
                }
                st.setLabel(rs.getText(38));
                // If the task falls back, it returns to this menu; the parent screen is passed as
                // its other screen.
                st.setFallbackScreen(this);

                FormDisplay fd = new FormDisplay(st);
                Display display = this.getMidlet().getDisplay();
                display.setCurrent(fd);
            } else if (!videoSupport) {
                this.openPictureList(rs);
            } else {
                this.openCamera();
            }

        } else if (itemNumber == 1) {
            if (locationSupport) {
                if (videoSupport) {
                    this.openCamera();
                } else {
                    this.openTripCounters();
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openCamera();
                } else {
                    this.openPictureList(rs);
                }
            } else if (videoSupport) {
                this.openPictureList(rs);
            } else {
                this.openStatusList(rs);
            }

        } else if (itemNumber == 2) {
            if (locationSupport) {
                if (videoSupport) {
                    this.openTripCounters();
                } else {
                    this.openPictureList(rs);
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openPictureList(rs);
                } else {
                    this.openStatusList(rs);
                }
            } else if (videoSupport) {
                this.openStatusList(rs);
            } else {
                this.openMessageForm(rs);
            }

        } else if (itemNumber == 3) {
            if (locationSupport) {
                if (videoSupport) {
                    this.openPictureList(rs);
                } else {
                    this.openStatusList(rs);
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openStatusList(rs);
                } else {
                    this.openMessageForm(rs);
                }
            } else if (videoSupport) {
                this.openMessageForm(rs);
            } else {
                this.openServerSettingsForm(rs);
            }

        } else if (itemNumber == 4) {
            if (locationSupport) {
                if(videoSupport) {
                    this.openStatusList(rs);
                } else {
                    this.openMessageForm(rs);
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openMessageForm(rs);
                } else {
                    this.openServerSettingsForm(rs);
                }
            } else if (videoSupport) {
                this.openServerSettingsForm(rs);
            } else {
                this.openOptionsForm(rs);
            }

        } else if (itemNumber == 5) {
            if (locationSupport) {
                if (videoSupport) {
                    this.openMessageForm(rs);
                } else {
                    this.openTrackingSettings(rs);
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openServerSettingsForm(rs);
                } else {
                    this.openOptionsForm(rs);
                }
            } else if (videoSupport) {
                this.openOptionsForm(rs);
            } else {
                this.openAboutScreen();
            }
        } else if (itemNumber == 6) {
            if (locationSupport) {
                if (videoSupport) {
                    this.openTrackingSettings(rs);
                } else {
                    this.openServerSettingsForm(rs);
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openOptionsForm(rs);
                } else {
                    this.openAboutScreen();
                }
            } else if (videoSupport) {
                this.openAboutScreen();
            }

        } else if (itemNumber == 7) {
            if (locationSupport) {
                if (videoSupport) {
                    this.openServerSettingsForm(rs);
                } else {
                    this.openOptionsForm(rs);
                }
            } else if (tracking && videoSupport) {
                this.openAboutScreen();
            }

        } else if (itemNumber == 8) {
            if (locationSupport || tracking) {
                if (videoSupport) {
                    this.openOptionsForm(rs);
                } else {
                    this.openAboutScreen();
                }
            }
        } else if (itemNumber == 9) {
            // Only reachable with ten rows, that is, with video and either location or keys.
            if ((locationSupport || tracking) && videoSupport) {
                this.openAboutScreen();
            }
        }
    }

    /**
     * Show the second about screen.
     */
    private void openAboutScreen() {
        AboutScreen2 about = new AboutScreen2(this.getMidlet(), this);
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(about);
    }

    /**
     * Open the settings screen.
     *
     * @param rs
     */
    private void openOptionsForm(ResourceStore rs) {
        OptionsForm sf = new OptionsForm(rs.getText(37),
                this.getMidlet(), this);
        sf.show(this.getMidlet().getDisplay());
    }

    /**
     * Open the server settings form.
     *
     * @param rs
     */
    private void openServerSettingsForm(ResourceStore rs) {
        ServerSettingsForm ss = new ServerSettingsForm(rs.getText(36),
                this.getMidlet(), this);
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(ss);
    }

    /**
     * Open the message form.
     *
     * @param rs
     */
    private void openMessageForm(ResourceStore rs) {
        CustomMessageForm cs = new CustomMessageForm(rs.getText(42), this.getMidlet(), this);

        // Show the screen
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(cs);
    }

    /**
     * Open the status list
     *
     * @param rs
     */
    private void openStatusList(ResourceStore rs) {
        StatusTask st = new StatusTask(false, this.getMidlet(), this);
        st.setLabel(rs.getText(38));

        FormDisplay fd = new FormDisplay(st);
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(fd);
    }

    /**
     * Open the picture list
     *
     * @param rs
     */
    private void openPictureList(ResourceStore rs) {
        // Same as openStatusList except the first StatusTask argument is true; that flag is what
        // sets the picture list apart.
        StatusTask st = new StatusTask(true, this.getMidlet(), this);
        st.setLabel(rs.getText(38));

        FormDisplay fd = new FormDisplay(st);
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(fd);
    }

    /**
     * Open the tracking settings
     *
     * @param rs
     */
    private void openTrackingSettings(ResourceStore rs) {
        SettingsForm2 settings = new SettingsForm2(rs.getText(35),
                this.getMidlet(), this);

        // Display the tracking settings
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(settings);
    }

    /**
     * Open the camera screen
     */
    private void openCamera() {
        CameraCanvas cc = new CameraCanvas(this.getMidlet(), this);

        // Display the camera screen
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(cc);
    }

    /**
     * Open the trip counters
     */
    private void openTripCounters() {
        LocationCanvas mc = new LocationCanvas(this.getMidlet(), this);

        // Display the trip counters
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(mc);
    }

    /* (non-Javadoc)
     * @see com.lordadex.honeylocation.mobile.screens.ListScreen#drawItem(int, int, javax.microedition.lcdui.Font, javax.microedition.lcdui.Graphics)
     */
    public final void drawItem(int offset, int itemHeight, Font font, Graphics g) {
        boolean locationSupport = HoneyLocationMIDlet.isLocationSupported();
        boolean tracking = HoneyLocationMIDlet.isKeysPresent();
        boolean videoSupport = HoneyLocationMIDlet.isVideoCaptureSupported();

        g.setFont(font);

        // Rows follow the order that itemCount and onSelect assume; reordering here means changing
        // both.
        int y = offset;
        if (locationSupport || tracking) {
            if (this.getMidlet().getSyncState().isLoggedIn()) {
                g.drawString(this.logoutLabel, 10, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(this.loginLabel, 10, y, Graphics.LEFT | Graphics.TOP);
            }
            // The float step is cut back to int on each add. Example: itemHeight 15 gives y 0, 19,
            // 38, 57 rather than multiples of 19.5.
            y += itemHeight * 1.3f;
        }
        if (videoSupport) {
            g.drawString(this.cameraLabel, 10, y, Graphics.LEFT | Graphics.TOP);
            y += itemHeight * 1.3f;
        }
        if (locationSupport) {
            g.drawString(this.tripCountersLabel, 10, y, Graphics.LEFT | Graphics.TOP);
            y += itemHeight * 1.3f;
        }
        g.drawString(this.picturesLabel, 10, y, Graphics.LEFT | Graphics.TOP);

        y += itemHeight * 1.3f;
        g.drawString(this.statusListLabel, 10, y, Graphics.LEFT | Graphics.TOP);

        y += itemHeight * 1.3f;
        g.drawString(this.messageLabel, 10, y, Graphics.LEFT | Graphics.TOP);

        // Tracking settings appear only with location, between message and server settings, as
        // onSelect expects.
        if (locationSupport) {
            y += itemHeight * 1.3f;
            g.drawString(this.trackingSettingsLabel, 10, y, Graphics.LEFT | Graphics.TOP);
        }
        y += itemHeight * 1.3f;
        g.drawString(this.serverSettingsLabel, 10, y, Graphics.LEFT | Graphics.TOP);

        y += itemHeight * 1.3f;
        g.drawString(this.optionsLabel, 10, y, Graphics.LEFT | Graphics.TOP);

        y += itemHeight * 1.3f;
        g.drawString(this.aboutLabel, 10, y, Graphics.LEFT | Graphics.TOP);
    }

    protected final int contentRows() {
        // Always one more than the rows drawn by drawItem.
        return itemCount() + 1;
    }
}
