package com.lordadex.honeylocation.mobile.request;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.StringTable;
import com.lordadex.honeylocation.mobile.screen.ServerSettingsForm;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

public abstract class RetryTask extends ScreenTask {
    private final Displayable baseScreen;
    private Displayable fallbackScreen;
    private int retriesLeft = 6;
    private Displayable currentScreen;

    public abstract void execute(SyncState syncState);

    public abstract String getTitle2();

    public RetryTask(HoneyLocationMIDlet midlet, Displayable screen) {
        super(midlet);
        this.baseScreen = screen;
    }

    public final Displayable createScreen() {
        if (this.currentScreen == null) {
            return this.baseScreen;
        }
        return this.currentScreen;
    }

    public void run() {
        StringTable stringTable;
        Displayable nextScreen;
        for (int i = 0; i < 3; i++) {
            try {
                // lets the checked exceptions below be caught
                if (false) {
                    throw (ServiceException) null;
                }
                if (false) {
                    throw (IOException) null;
                }
                execute(getMidlet().getTracker());
                i = 3;
            } catch (ServiceException ex) {
                getMidlet().setStatusText(new StringBuffer().append("CA1: ").append(ex.getMessage()).toString());
                if (ex.getCode() == 0) {
                    stringTable = StringTable.getInstance();
                    if (this.fallbackScreen == null) {
                        this.currentScreen = new ServerSettingsForm(stringTable.get(36), getMidlet(), this.baseScreen);
                    } else {
                        this.currentScreen = new ServerSettingsForm(stringTable.get(36), getMidlet(), this.fallbackScreen);
                    }
                    nextScreen = LoginClient.createResult(stringTable.get(78), ex.getMessage(), stringTable.get(90));
                } else if (ex.getCode() == 6) {
                    nextScreen = LoginClient.createResult(getTitle2(), ex.getMessage(), null);
                } else {
                    nextScreen = LoginClient.createResult(getTitle2(), ex.getMessage(), null);
                    if (this.fallbackScreen != null) {
                        this.currentScreen = this.fallbackScreen;
                    }
                }
                setScreen(nextScreen);
                i = 3;
            } catch (IOException ex2) {
                getMidlet().setStatusText(new StringBuffer().append("CA2: ").append(ex2.getMessage()).toString());
                if (i == 2) {
                    if (this.fallbackScreen != null) {
                        this.currentScreen = this.fallbackScreen;
                    }
                    stringTable = StringTable.getInstance();
                    nextScreen = LoginClient.createResult(getTitle2(), stringTable.get(85), null);
                    setScreen(nextScreen);
                }
            } catch (Throwable ex3) {
                getMidlet().setStatusText(new StringBuffer().append("CA3: ").append(ex3.getMessage()).toString());
                if (i == 2) {
                    if (this.fallbackScreen != null) {
                        this.currentScreen = this.fallbackScreen;
                    }
                    stringTable = StringTable.getInstance();
                    nextScreen = LoginClient.createResult(getTitle2(), stringTable.get(75), null);
                    setScreen(nextScreen);
                }
            }
            if (i < 2) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException interruptedException) {
                }
            }
        }
    }

    protected final void showFailure() {
        StringTable stringTable = StringTable.getInstance();
        setScreen(LoginClient.createResult(getTitle2(), stringTable.get(89), null));
    }

    protected final boolean hasRetriesLeft() {
        this.retriesLeft--;
        if (this.retriesLeft > 0) {
            return true;
        }
        return false;
    }

    protected final void setScreen(Displayable screen) {
        this.currentScreen = screen;
    }

    public final void setFallbackScreen(Displayable screen) {
        this.fallbackScreen = screen;
    }
}
