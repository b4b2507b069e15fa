package com.lordadex.honeylocation.mobile.request;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.screen.WelcomeCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Sends a mobile login or logout request, depending on the constructor flag, and shows the
 * server's answer.
 */
public final class LoginTask extends RetryTask {
    /**
     * Counts IOExceptions over the lifetime of this task instance, not per call.
     */
    private int failureCount;
    private boolean cancelled;
    private boolean login;

    public LoginTask(boolean login, HoneyLocationMIDlet midlet, Displayable screen) {
        super(midlet, screen);
        this.login = login;
    }

    public final String getTitle() {
        ResourceStore stringTable = ResourceStore.getInstance();
        if (this.login) {
            return stringTable.getText(78);
        }
        return stringTable.getText(79);
    }

    public final void cancel() {
        this.cancelled = true;
        stop();
    }

    /**
     * Does nothing while a login started by LoginClient.login is in progress.
     */
    public final void execute(SyncState syncState) {
        try {
            try {
                if (!syncState.isLoggingIn()) {
                    boolean handleRetry = true;
                    // handleRetry becomes false only after a successful response. Expired sessions
                    // and cancelled runs keep the loop going until hasRetriesLeft() returns false.
                    while (handleRetry && hasRetriesLeft()) {
                        HttpConnection conn = null;
                        ServerResponse response = null;
                        try {
                            // The cancelled flag is checked before each network step. Once it is
                            // set, nothing more is opened, sent or read in later passes, and
                            // response stays null.
                            if (!this.cancelled) {
                                if (this.login) {
                                    conn = LoginClient.openConnection("mobilelogin", syncState);
                                } else {
                                    conn = LoginClient.openConnection("mobilelogout", syncState);
                                }
                            }
                            if (conn != null) {
                                if (!this.cancelled) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    DataOutputStream dos = new DataOutputStream(baos);
                                    // Both login and logout requests start with the version
                                    // string. Only login adds the device fields.
                                    dos.writeUTF("2.1");
                                    if (this.login) {
                                        dos.writeInt(WelcomeCanvas.getScreenWidth());
                                        dos.writeInt(WelcomeCanvas.getScreenHeight());
                                        dos.writeInt(1);
                                        // Each property is written even when it is absent, using
                                        // "" in its place, so every value keeps a fixed position
                                        // in the stream. writeUTF rejects strings longer than
                                        // 65535 encoded bytes.
                                        String platform = System.getProperty("microedition.platform");
                                        if (platform == null) {
                                            platform = "";
                                        }
                                        dos.writeUTF(platform);
                                        String encoding = System.getProperty("microedition.encoding");
                                        if (encoding == null) {
                                            encoding = "";
                                        }
                                        dos.writeUTF(encoding);
                                        String configuration = System.getProperty("microedition.configuration");
                                        if (configuration == null) {
                                            configuration = "";
                                        }
                                        dos.writeUTF(configuration);
                                        String profiles = System.getProperty("microedition.profiles");
                                        if (profiles == null) {
                                            profiles = "";
                                        }
                                        dos.writeUTF(profiles);
                                        String locale = System.getProperty("microedition.locale");
                                        if (locale == null) {
                                            locale = "";
                                        }
                                        dos.writeUTF(locale);
                                        String hostname = System.getProperty("microedition.hostname");
                                        if (hostname == null) {
                                            hostname = "";
                                        }
                                        dos.writeUTF(hostname);
                                        String locationVersion = System.getProperty("microedition.location.version");
                                        if (locationVersion == null) {
                                            locationVersion = "";
                                        }
                                        dos.writeUTF(locationVersion);
                                        String sipVersion = System.getProperty("microedition.sip.version");
                                        if (sipVersion == null) {
                                            sipVersion = "";
                                        }
                                        dos.writeUTF(sipVersion);
                                        String m3gVersion = System.getProperty("microedition.m3g.version");
                                        if (m3gVersion == null) {
                                            m3gVersion = "";
                                        }
                                        dos.writeUTF(m3gVersion);
                                        String jtwiVersion = System.getProperty("microedition.jtwi.version");
                                        if (jtwiVersion == null) {
                                            jtwiVersion = "";
                                        }
                                        dos.writeUTF(jtwiVersion);
                                        String pimVersion = System.getProperty("microedition.pim.version");
                                        if (pimVersion == null) {
                                            pimVersion = "";
                                        }
                                        dos.writeUTF(pimVersion);
                                        String smsSmsc = System.getProperty("wireless.messaging.sms.smsc");
                                        if (smsSmsc == null) {
                                            smsSmsc = "";
                                        }
                                        dos.writeUTF(smsSmsc);
                                        String mmsMmsc = System.getProperty("wireless.messaging.mms.mmsc");
                                        if (mmsMmsc == null) {
                                            mmsMmsc = "";
                                        }
                                        dos.writeUTF(mmsMmsc);
                                        String commPorts = System.getProperty("microedition.commports");
                                        if (commPorts == null) {
                                            commPorts = "";
                                        }
                                        dos.writeUTF(commPorts);
                                        String smartCardSlots = System.getProperty("microedition.smartcardslots");
                                        if (smartCardSlots == null) {
                                            smartCardSlots = "";
                                        }
                                        dos.writeUTF(smartCardSlots);
                                        String audioEncodings = System.getProperty("audio.encodings");
                                        if (audioEncodings == null) {
                                            audioEncodings = "";
                                        }
                                        dos.writeUTF(audioEncodings);
                                        String streamableContents = System.getProperty("streamable.contents");
                                        if (streamableContents == null) {
                                            streamableContents = "";
                                        }
                                        dos.writeUTF(streamableContents);
                                        dos.writeUTF(LocationStore.getInstance().loadConfString(1));
                                    }
                                    dos.flush();
                                    // The stream is flushed before toByteArray so no buffered
                                    // bytes are lost from the request.
                                    byte[] request = baos.toByteArray();
                                    dos.close();
                                    LoginClient.sendBytes(request, conn);
                                }
                                if (!this.cancelled) {
                                    response = LoginClient.handleResponse(conn, syncState);
                                    if (response.isSuccess()) {
                                        DataInputStream input = response.getStream();
                                        // Status 0 means done. Status 1 is followed by a string
                                        // array that is shown as a list. Any other value is
                                        // reported as a failure.
                                        short status = input.readShort();
                                        String[] params;
                                        if (this.login) {
                                            if (status == (short) 0) {
                                                setScreen(null);
                                                syncState.setLoggedIn(true);
                                            } else if (status == (short) 1) {
                                                params = LoginClient.readStringArray(input);
                                                setScreen(new ListCanvas(params, getMidlet(), getScreen()));
                                            } else {
                                                showFailure();
                                                syncState.setLoggedIn(false);
                                            }
                                        } else {
                                            // A logout marks the state logged out whatever status
                                            // comes back.
                                            syncState.setLoggedIn(false);
                                            if (status == (short) 0) {
                                                setScreen(null);
                                            } else if (status == (short) 1) {
                                                params = LoginClient.readStringArray(input);
                                                setScreen(new ListCanvas(params, getMidlet(), getScreen()));
                                            } else {
                                                showFailure();
                                            }
                                        }
                                        input.close();
                                        handleRetry = false;
                                    }
                                }
                            }
                        } finally {
                            if (conn != null) {
                                conn.close();
                            }
                        }
                        // After an expired session the task logs in again, and the next pass
                        // repeats the request with the new cookie.
                        if (handleRetry && response != null && response.isSessionExpired()) {
                            LoginClient.login(syncState);
                        }
                    }
                }
                return;
            } catch (IOException ex) {
                // The error message is shown on the label before the exception is passed on.
                getMidlet().setLabel(new StringBuffer().append("CI: ").append(ex.getMessage()).toString());
                this.failureCount++;
                // Only the exact third failure of a logout marks the state logged out. Later
                // failures leave it unchanged.
                if (this.failureCount == 3 && !this.login) {
                    syncState.setLoggedIn(false);
                }
                throw ex;
            }
        } catch (Throwable undeclared) {
            // execute declares no checked exceptions, so the IOException is passed on unchanged
            // through sneakyThrow instead of being wrapped.
            throw sneakyThrow(undeclared);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception object is thrown as is. The
        // return type only lets the caller write "throw".
        throw (T) thrown;
    }
}
