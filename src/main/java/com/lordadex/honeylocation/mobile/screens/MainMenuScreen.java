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
    private String afterVideoLabel;

    private String firstItemLabel;

    private String beforeVideoLabel;

    private String secondItemLabel;

    private String thirdItemLabel;

    private String fourthItemLabel;

    private String fifthItemLabel;

    private String sixthItemLabel;

    private String seventhItemLabel;

    private String footerLabel;

    private String lastItemLabel;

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
        this.firstItemLabel = rs.getText(40);
        this.afterVideoLabel = rs.getText(39);
        this.beforeVideoLabel = rs.getText(93);
        this.secondItemLabel = rs.getText(32);
        this.thirdItemLabel = rs.getText(113);
        this.fourthItemLabel = rs.getText(33);
        this.fifthItemLabel = rs.getText(34);
        this.sixthItemLabel = rs.getText(35);
        this.seventhItemLabel = rs.getText(36);
        this.footerLabel = rs.getText(37);
        this.lastItemLabel = rs.getText(5);

        // Assign the text labels
        this.updateContent();
    }

    /* (non-Javadoc)
     * @see com.lordadex.honeylocation.mobile.screens.ListScreen#itemCount()
     */
    public final int itemCount() {
        // This must correspond with onSelect
        int numItems = 6;
        if (HoneyLocationMIDlet.isLocationSupported()) {
            numItems += 3;
        } else if (HoneyLocationMIDlet.isKeysPresent()){
            numItems += 1;
        }
        if (HoneyLocationMIDlet.isVideoCaptureSupported()) {
            numItems += 1;
        }
        return numItems;
    }

    /* (non-Javadoc)
     * @see com.lordadex.honeylocation.mobile.screens.ListScreen#onSelect(int)
     */
    public final void onSelect(int itemNumber) {
        // This logic must correspond with itemCount
        boolean locationSupport = HoneyLocationMIDlet.isLocationSupported();
        boolean tracking = HoneyLocationMIDlet.isKeysPresent();
        boolean videoSupport = HoneyLocationMIDlet.isVideoCaptureSupported();

        ResourceStore rs = ResourceStore.getInstance();
        if (itemNumber == 0) {
            if (locationSupport || tracking) {
                LoginTask st;
                if (this.getMidlet().getSyncState().isLoggedIn()) {
                    st = new LoginTask(false, this.getMidlet(), this.getParentScreen());
                } else {
                    st = new LoginTask(true, this.getMidlet(), this.getParentScreen());
                }
                st.setLabel(rs.getText(38));
                st.setFallbackScreen(this);

                FormDisplay fd = new FormDisplay(st);
                Display display = this.getMidlet().getDisplay();
                display.setCurrent(fd);
            } else if (!videoSupport) {
                this.openSignupForm(rs);
            } else {
                this.moveDown();
            }

        } else if (itemNumber == 1) {
            if (locationSupport) {
                if (videoSupport) {
                    this.moveDown();
                } else {
                    this.moveUp();
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.moveDown();
                } else {
                    this.openSignupForm(rs);
                }
            } else if (videoSupport) {
                this.openSignupForm(rs);
            } else {
                this.openLoginForm(rs);
            }

        } else if (itemNumber == 2) {
            if (locationSupport) {
                if (videoSupport) {
                    this.moveUp();
                } else {
                    this.openSignupForm(rs);
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openSignupForm(rs);
                } else {
                    this.openLoginForm(rs);
                }
            } else if (videoSupport) {
                this.openLoginForm(rs);
            } else {
                this.openMapScreen(rs);
            }

        } else if (itemNumber == 3) {
            if (locationSupport) {
                if (videoSupport) {
                    this.openSignupForm(rs);
                } else {
                    this.openLoginForm(rs);
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openLoginForm(rs);
                } else {
                    this.openMapScreen(rs);
                }
            } else if (videoSupport) {
                this.openMapScreen(rs);
            } else {
                this.openProfileScreen(rs);
            }

        } else if (itemNumber == 4) {
            if (locationSupport) {
                if(videoSupport) {
                    this.openLoginForm(rs);
                } else {
                    this.openMapScreen(rs);
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openMapScreen(rs);
                } else {
                    this.openProfileScreen(rs);
                }
            } else if (videoSupport) {
                this.openProfileScreen(rs);
            } else {
                this.openRegisterScreen(rs);
            }

        } else if (itemNumber == 5) {
            if (locationSupport) {
                if (videoSupport) {
                    this.openMapScreen(rs);
                } else {
                    this.openListScreen(rs);
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openProfileScreen(rs);
                } else {
                    this.openRegisterScreen(rs);
                }
            } else if (videoSupport) {
                this.openRegisterScreen(rs);
            } else {
                this.goBack();
            }
        } else if (itemNumber == 6) {
            if (locationSupport) {
                if (videoSupport) {
                    this.openListScreen(rs);
                } else {
                    this.openProfileScreen(rs);
                }
            } else if (tracking) {
                if (videoSupport) {
                    this.openRegisterScreen(rs);
                } else {
                    this.goBack();
                }
            } else if (videoSupport) {
                this.goBack();
            }

        } else if (itemNumber == 7) {
            if (locationSupport) {
                if (videoSupport) {
                    this.openProfileScreen(rs);
                } else {
                    this.openRegisterScreen(rs);
                }
            } else if (tracking && videoSupport) {
                this.goBack();
            }

        } else if (itemNumber == 8) {
            if (locationSupport || tracking) {
                if (videoSupport) {
                    this.openRegisterScreen(rs);
                } else {
                    this.goBack();
                }
            }
        } else if (itemNumber == 9) {
            if ((locationSupport || tracking) && videoSupport) {
                this.goBack();
            }
        }
    }

    /**
     * Show the second about screen.
     */
    private void goBack() {
        AboutScreen2 rs = new AboutScreen2(this.getMidlet(), this);
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(rs);
    }

    /**
     * Open the settings screen.
     *
     * @param rs
     */
    private void openRegisterScreen(ResourceStore rs) {
        OptionsForm sf = new OptionsForm(rs.getText(37),
                this.getMidlet(), this);
        sf.show(this.getMidlet().getDisplay());
    }

    /**
     * Open the prompt screen.
     *
     * @param rs
     */
    private void openProfileScreen(ResourceStore rs) {
        ServerSettingsForm ss = new ServerSettingsForm(rs.getText(36),
                this.getMidlet(), this);
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(ss);
    }

    /**
     * Open the about screen.
     *
     * @param rs
     */
    private void openMapScreen(ResourceStore rs) {
        CustomMessageForm cs = new CustomMessageForm(rs.getText(42), this.getMidlet(), this);

        // Show the screen
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(cs);
    }

    /**
     * Open the login form
     *
     * @param rs
     */
    private void openLoginForm(ResourceStore rs) {
        StatusTask st = new StatusTask(false, this.getMidlet(), this);
        st.setLabel(rs.getText(38));

        FormDisplay fd = new FormDisplay(st);
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(fd);
    }

    /**
     * Open the sign-up form
     *
     * @param rs
     */
    private void openSignupForm(ResourceStore rs) {
        StatusTask st = new StatusTask(true, this.getMidlet(), this);
        st.setLabel(rs.getText(38));

        FormDisplay fd = new FormDisplay(st);
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(fd);
    }

    /**
     * Open the journeys list
     *
     * @param rs
     */
    private void openListScreen(ResourceStore rs) {
        // List the journeys
        SettingsForm2 jl = new SettingsForm2(rs.getText(35),
                this.getMidlet(), this);

        // Display the journey list
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(jl);
    }

    /**
     * Move down a level to the camera screen
     */
    private void moveDown() {
        CameraCanvas cc = new CameraCanvas(this.getMidlet(), this);

        // Display the camera screen
        Display display = this.getMidlet().getDisplay();
        display.setCurrent(cc);
    }

    /**
     * Move up a level to the microphone
     */
    private void moveUp() {
        LocationCanvas mc = new LocationCanvas(this.getMidlet(), this);

        // Display the microphone screen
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

        int y = offset;
        if (locationSupport || tracking) {
            if (this.getMidlet().getSyncState().isLoggedIn()) {
                g.drawString(this.afterVideoLabel, 10, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(this.firstItemLabel, 10, y, Graphics.LEFT | Graphics.TOP);
            }
            y += itemHeight * 1.3f;
        }
        if (videoSupport) {
            g.drawString(this.beforeVideoLabel, 10, y, Graphics.LEFT | Graphics.TOP);
            y += itemHeight * 1.3f;
        }
        if (locationSupport) {
            g.drawString(this.secondItemLabel, 10, y, Graphics.LEFT | Graphics.TOP);
            y += itemHeight * 1.3f;
        }
        g.drawString(this.thirdItemLabel, 10, y, Graphics.LEFT | Graphics.TOP);

        y += itemHeight * 1.3f;
        g.drawString(this.fourthItemLabel, 10, y, Graphics.LEFT | Graphics.TOP);

        y += itemHeight * 1.3f;
        g.drawString(this.fifthItemLabel, 10, y, Graphics.LEFT | Graphics.TOP);

        if (locationSupport) {
            y += itemHeight * 1.3f;
            g.drawString(this.sixthItemLabel, 10, y, Graphics.LEFT | Graphics.TOP);
        }
        y += itemHeight * 1.3f;
        g.drawString(this.seventhItemLabel, 10, y, Graphics.LEFT | Graphics.TOP);

        y += itemHeight * 1.3f;
        g.drawString(this.footerLabel, 10, y, Graphics.LEFT | Graphics.TOP);

        y += itemHeight * 1.3f;
        g.drawString(this.lastItemLabel, 10, y, Graphics.LEFT | Graphics.TOP);
    }

    protected final int contentRows() {
        return itemCount() + 1;
    }
}
