/*
 * Runs a subclass's network step against the midlet's sync state, trying it up to three times, and
 * turns the outcome into a result payload and the screen to show next. run calls execute. Success
 * ends the loop, and a ServiceException also ends it at once. An IOException or any other
 * throwable is retried after a 150 ms pause and is reported only after the third attempt. Failures
 * may swap the shown screen for the fallback screen or a server settings form, which getScreen
 * then returns instead of the constructor's screen.
 */
package com.lordadex.honeylocation.mobile.request;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.ServerSettingsForm;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

public abstract class RetryTask extends ScreenTask {
    private final Displayable baseScreen;
    private Displayable fallbackScreen;
    /**
     * Counter used only by hasRetriesLeft; run keeps its own fixed three attempts.
     */
    private int retriesLeft = 6;
    /**
     * Null until a failure or setScreen picks a screen; while null, getScreen returns baseScreen.
     */
    private Displayable currentScreen;

    public abstract void execute(SyncState syncState) throws IOException, ServiceException;

    public abstract String getTitle();

    public RetryTask(HoneyLocationMIDlet midlet, Displayable screen) {
        super(midlet);
        this.baseScreen = screen;
    }

    public final Displayable getScreen() {
        if (this.currentScreen == null) {
            return this.baseScreen;
        }
        return this.currentScreen;
    }

    public void run() {
        ResourceStore stringTable;
        StringPair nextScreen;
        for (int i = 0; i < 3; i++) {
            try {
                // lets the checked exceptions below be caught
                if (false) {
                    throw (ServiceException) null;
                }
                if (false) {
                    throw (IOException) null;
                }
                execute(getMidlet().getSyncState());
                // Setting i to 3 ends the loop after success and skips the pause, since the sleep
                // check needs i < 2.
                i = 3;
            } catch (ServiceException ex) {
                getMidlet().setLabel(new StringBuffer().append("CA1: ").append(ex.getMessage()).toString());
                // Code 0 sends the user to a server settings form that returns to the fallback
                // screen if one is set, else to the base screen; other codes keep or switch
                // screens without the form.
                if (ex.getCode() == 0) {
                    stringTable = ResourceStore.getInstance();
                    if (this.fallbackScreen == null) {
                        this.currentScreen = new ServerSettingsForm(stringTable.getText(36), getMidlet(), this.baseScreen);
                    } else {
                        this.currentScreen = new ServerSettingsForm(stringTable.getText(36), getMidlet(), this.fallbackScreen);
                    }
                    nextScreen = LoginClient.createResult(stringTable.getText(78), ex.getMessage(), stringTable.getText(90));
                } else if (ex.getCode() == 6) {
                    nextScreen = LoginClient.createResult(getTitle(), ex.getMessage(), null);
                } else {
                    nextScreen = LoginClient.createResult(getTitle(), ex.getMessage(), null);
                    if (this.fallbackScreen != null) {
                        this.currentScreen = this.fallbackScreen;
                    }
                }
                setPayload(nextScreen);
                i = 3;
            } catch (IOException ex2) {
                getMidlet().setLabel(new StringBuffer().append("CA2: ").append(ex2.getMessage()).toString());
                // Only the third failed attempt (i == 2) sets a payload; earlier failures just
                // update the label and retry.
                if (i == 2) {
                    if (this.fallbackScreen != null) {
                        this.currentScreen = this.fallbackScreen;
                    }
                    stringTable = ResourceStore.getInstance();
                    nextScreen = LoginClient.createResult(getTitle(), stringTable.getText(85), null);
                    setPayload(nextScreen);
                }
            } catch (Throwable ex3) {
                getMidlet().setLabel(new StringBuffer().append("CA3: ").append(ex3.getMessage()).toString());
                if (i == 2) {
                    if (this.fallbackScreen != null) {
                        this.currentScreen = this.fallbackScreen;
                    }
                    stringTable = ResourceStore.getInstance();
                    nextScreen = LoginClient.createResult(getTitle(), stringTable.getText(75), null);
                    setPayload(nextScreen);
                }
            }
            // No pause follows the last attempt or any exit that set i to 3.
            if (i < 2) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException interruptedException) {
                }
            }
        }
    }

    protected final void showFailure() {
        ResourceStore stringTable = ResourceStore.getInstance();
        setPayload(LoginClient.createResult(getTitle(), stringTable.getText(89), null));
    }

    protected final boolean hasRetriesLeft() {
        // Decrements before testing, so starting from 6 it returns true five times, then false
        // from the sixth call on.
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
