package com.lordadex.honeylocation.mobile.request;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.AnimatedCanvas;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Sends a free-text message to the "mobilecustommessage" service, retrying while retries last, and
 * shows the server's answer.
 */
public final class CustomMessageTask extends RetryTask {
    private String message;
    private boolean cancelled;

    public CustomMessageTask(String message, HoneyLocationMIDlet midlet, Displayable screen) {
        super(midlet, screen);
        this.message = message;
    }

    public final String getTitle() {
        return ResourceStore.getInstance().getText(82);
    }

    /**
     * Checked between steps; a step already begun runs to its end.
     */
    public final void cancel() {
        this.cancelled = true;
    }

    public final void execute(SyncState syncState) {
        try {
            // Nothing is sent while a login is running.
            if (!syncState.isLoggingIn()) {
                boolean handleRetry = true;
                while (handleRetry && hasRetriesLeft()) {
                    HttpConnection conn = null;
                    ServerResponse response = null;
                    try {
                        if (!this.cancelled) {
                            conn = LoginClient.openConnection("mobilecustommessage", syncState);
                        }
                        if (conn != null) {
                            if (!this.cancelled) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                DataOutputStream dos = new DataOutputStream(baos);
                                // Request body: the version "2.1", then the message, both written
                                // with writeUTF, so each carries a two-byte length.
                                dos.writeUTF("2.1");
                                dos.writeUTF(this.message);
                                dos.flush();
                                byte[] request = baos.toByteArray();
                                dos.close();
                                LoginClient.sendBytes(request, conn);
                            }
                            if (!this.cancelled) {
                                response = LoginClient.handleResponse(conn, syncState);
                                if (response.isSuccess()) {
                                    DataInputStream input = response.getStream();
                                    short status = input.readShort();
                                    String[] params;
                                    // Status 0 refreshes the AnimatedCanvas behind a ListCanvas,
                                    // if that is the screen showing. Status 1 shows the server's
                                    // lines in a new ListCanvas. Any other status throws
                                    // ServiceException 6.
                                    if (status == (short) 0) {
                                        Displayable current = getScreen();
                                        Displayable inner;
                                        if ((current instanceof ListCanvas) && ((inner = ((ListCanvas) current).getParent()) instanceof AnimatedCanvas)) {
                                            ((AnimatedCanvas) inner).update();
                                        }
                                    } else if (status == (short) 1) {
                                        params = LoginClient.readStringArray(input);
                                        setScreen(new ListCanvas(params, getMidlet(), getScreen()));
                                    } else {
                                        throw new ServiceException(6);
                                    }
                                    input.close();
                                    // Only a successful response ends the loop; any other response
                                    // tries again.
                                    handleRetry = false;
                                }
                            }
                        }
                    } finally {
                        if (conn != null) {
                            conn.close();
                        }
                    }
                    // An expired session logs in again in the background, while a required login
                    // runs a full LoginTask; either way the loop then retries.
                    if (handleRetry && response != null) {
                        if (response.isSessionExpired()) {
                            LoginClient.login(syncState);
                        } else if (response.isLoginRequired()) {
                            new LoginTask(true, getMidlet(), getScreen()).execute(syncState);
                        }
                    }
                }
            }
        } catch (Throwable undeclared) {
            // Any throwable leaves unwrapped, including checked exceptions.
            throw sneakyThrow(undeclared);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so a checked exception passes without a throws clause;
        // callers write "throw sneakyThrow(...)" to end the path for the compiler.
        throw (T) thrown;
    }
}
