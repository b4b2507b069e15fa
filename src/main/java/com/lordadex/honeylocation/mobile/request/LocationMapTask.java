package com.lordadex.honeylocation.mobile.request;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.screen.SplashScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Shows the map for one location: asks the "mobilemap" service for an image address, resolves it
 * through a result page, downloads the image and shows it on a SplashScreen. A ServiceException on
 * the way is reported back to the service.
 */
public final class LocationMapTask extends RetryTask {
    private ServerRecord state;
    private boolean cancelled;
    private short locationId;

    public LocationMapTask(HoneyLocationMIDlet midlet, Displayable screen, ServerRecord state, short locationId) {
        super(midlet, screen);
        this.state = state;
        this.locationId = locationId;
    }

    public final String getTitle() {
        return ResourceStore.getInstance().getText(80);
    }

    /**
     * Unlike a message task, this also calls stop().
     */
    public final void cancel() {
        this.cancelled = true;
        stop();
    }

    public final void execute(SyncState syncState) {
        try {
            String imageUrl;
            // During a login, or when the server gives no address, nothing is shown and nothing is
            // reported.
            if (!syncState.isLoggingIn() && (imageUrl = requestMapUrl(syncState)) != null) {
                try {
                    // lets the checked ServiceException below be caught
                    if (false) {
                        throw (ServiceException) null;
                    }
                    byte[] image;
                    String imageUrl2 = resolveImageUrl(imageUrl, syncState);
                    if (imageUrl2 != null) {
                        boolean handleRetry = true;
                        while (handleRetry && hasRetriesLeft()) {
                            HttpConnection conn = null;
                            try {
                                if (!this.cancelled) {
                                    conn = HttpClient.openConnection(imageUrl2, syncState);
                                }
                                if (!(conn == null || this.cancelled)) {
                                    image = HttpClient.readResponse(conn, syncState);
                                    if (!this.cancelled) {
                                        // An empty body passes null to setScreen instead of
                                        // showing a map.
                                        if (image == null || image.length <= 0) {
                                            setScreen(null);
                                        } else {
                                            Image map = Image.createImage(image, 0, image.length);
                                            if (map != null) {
                                                setScreen(new SplashScreen(map, this.state, getMidlet(), getScreen()));
                                            } else {
                                                setScreen(null);
                                            }
                                        }
                                    }
                                    // One read that got this far ends the loop, whatever the body
                                    // held.
                                    handleRetry = false;
                                }
                            } finally {
                                if (conn != null) {
                                    conn.close();
                                }
                            }
                        }
                    }
                    return;
                } catch (ServiceException ex) {
                    // The label shows "HM: " and the message before the failure goes to the
                    // server.
                    getMidlet().setLabel(new StringBuffer().append("HM: ").append(ex.getMessage()).toString());
                    reportError(ex, syncState);
                    return;
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Reports a failure to "mobilemap". The answer is read like a map answer, so status 1 or other
     * statuses still change the screen or the login state, but any address is dropped.
     */
    private void reportError(ServiceException ex, SyncState syncState) {
        try {
            boolean handleRetry = true;
            while (handleRetry && hasRetriesLeft()) {
                HttpConnection conn = null;
                ServerResponse response = null;
                try {
                    if (!this.cancelled) {
                        conn = LoginClient.openConnection("mobilemap", syncState);
                    }
                    if (conn != null) {
                        if (!this.cancelled) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(baos);
                            dos.writeUTF("2.1");
                            // True marks an error report; requestMapUrl sends false.
                            dos.writeBoolean(true);
                            dos.writeLong(this.state.getTimestamp());
                            dos.writeInt(ex.getCode());
                            String message = ex.getMessage();
                            // writeUTF cannot take null, so a missing message is sent empty.
                            if (message == null) {
                                message = "";
                            }
                            dos.writeUTF(message);
                            dos.flush();
                            byte[] request = baos.toByteArray();
                            dos.close();
                            LoginClient.sendBytes(request, conn);
                        }
                        if (!this.cancelled) {
                            response = LoginClient.handleResponse(conn, syncState);
                            if (response.isSuccess()) {
                                readMapUrl(response, syncState);
                                handleRetry = false;
                            }
                        }
                    }
                } finally {
                    if (conn != null) {
                        conn.close();
                    }
                }
                if (handleRetry && response != null) {
                    if (response.isSessionExpired()) {
                        LoginClient.login(syncState);
                    } else if (response.isLoginRequired()) {
                        new LoginTask(true, getMidlet(), getScreen()).execute(syncState);
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private String requestMapUrl(SyncState syncState) {
        try {
            String imageUrl = null;
            boolean handleRetry = true;
            while (handleRetry && hasRetriesLeft()) {
                HttpConnection conn = null;
                ServerResponse response = null;
                try {
                    if (!this.cancelled) {
                        conn = LoginClient.openConnection("mobilemap", syncState);
                    }
                    if (conn != null) {
                        if (!this.cancelled) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(baos);
                            dos.writeUTF("2.1");
                            // False marks a map request, followed by the location id and the
                            // timestamp.
                            dos.writeBoolean(false);
                            dos.writeShort(this.locationId);
                            dos.writeLong(this.state.getTimestamp());
                            dos.flush();
                            byte[] request = baos.toByteArray();
                            dos.close();
                            LoginClient.sendBytes(request, conn);
                        }
                        if (!this.cancelled) {
                            response = LoginClient.handleResponse(conn, syncState);
                            if (response.isSuccess()) {
                                imageUrl = readMapUrl(response, syncState);
                                handleRetry = false;
                            }
                        }
                    }
                } finally {
                    if (conn != null) {
                        conn.close();
                    }
                }
                if (handleRetry && response != null) {
                    if (response.isSessionExpired()) {
                        LoginClient.login(syncState);
                    } else if (response.isLoginRequired()) {
                        new LoginTask(true, getMidlet(), getScreen()).execute(syncState);
                    }
                }
            }
            return imageUrl;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Status 0 reads the last-seen time, the kind and the image address, in that order. Status 1
     * shows the server's lines in a ListCanvas and returns null. Any other status shows the
     * failure, clears the login state and returns null.
     */
    private String readMapUrl(ServerResponse response, SyncState syncState) throws IOException {
        String imageUrl = null;
        DataInputStream input = response.getStream();
        short status = input.readShort();
        String[] params;
        if (status == (short) 0) {
            this.state.setLastSeen(input.readLong());
            this.state.setKind(input.readShort());
            imageUrl = input.readUTF();
        } else if (status == (short) 1) {
            params = LoginClient.readStringArray(input);
            setScreen(new ListCanvas(params, getMidlet(), getScreen()));
        } else {
            showFailure();
            syncState.setLoggedIn(false);
        }
        input.close();
        return imageUrl;
    }

    private String resolveImageUrl(String imageUrl, SyncState syncState) {
        try {
            String output = null;
            if (imageUrl != null && imageUrl.startsWith("http://")) {
                HttpConnection conn;
                boolean handleRetry = true;
                while (handleRetry && hasRetriesLeft()) {
                    conn = null;
                    try {
                        if (!this.cancelled) {
                            conn = HttpClient.openConnection(imageUrl, syncState);
                        }
                        if (conn != null && !this.cancelled) {
                            byte[] data = HttpClient.readResponse(conn, syncState);
                            if (data != null && data.length > 0) {
                                int closeIdx;
                                output = new String(data).trim();
                                // Without "</result>" after the first character, the whole trimmed
                                // body is returned as it is.
                                closeIdx = output.toLowerCase().indexOf("</result>");
                                if (closeIdx > 0) {
                                    // find the last ">http://" before the closing tag
                                    int lastResult = output.toLowerCase().indexOf(">http://");
                                    while (lastResult + 1 < closeIdx) {
                                        int nextResult = output.toLowerCase().indexOf(">http://", lastResult + 1);
                                        if (nextResult < 0) {
                                            break;
                                        } else if (nextResult > lastResult && nextResult + 1 < closeIdx) {
                                            lastResult = nextResult;
                                        } else {
                                            break;
                                        }
                                    }
                                    if (lastResult + 1 < closeIdx) {
                                        output = output.substring(lastResult + 1, closeIdx);
                                        if (output == null || output.length() == 0 || !output.startsWith("http://")) {
                                            // Caught in execute() and reported to the server as
                                            // code 5.
                                            throw new ServiceException(5, output);
                                        }
                                    } else {
                                        output = null;
                                    }
                                }
                            }
                            handleRetry = false;
                        }
                    } finally {
                        if (conn != null) {
                            conn.close();
                        }
                    }
                }
            }
            return output;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
