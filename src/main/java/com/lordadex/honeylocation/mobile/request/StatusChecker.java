package com.lordadex.honeylocation.mobile.request;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.screen.AnimatedCanvas;
import com.lordadex.honeylocation.mobile.screen.BuddyList;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Sends a "mobilestatus" request and replaces the shown screen with a buddy list or a group list,
 * depending on the reply code.
 */
public final class StatusChecker extends RetryTask {
    
    private boolean cancelled;
    
    public StatusChecker(HoneyLocationMIDlet midlet,
        Displayable screen) {
        super(midlet, screen);
    }

    public final String getTitle() {
        ResourceStore table = ResourceStore.getInstance();
        return table.getText(81);
    }

    public final void cancel() {
        cancelled = true;
        stop();
    }

    public final void execute(SyncState state) throws IOException, ServiceException {
        // Returns without any request while a login is in progress; RetryTask counts that as
        // success.
        if (state.isLoggingIn()) return;
        boolean retryLogin = true;
        // hasRetriesLeft draws on a per-task count, so all calls to execute share five rounds in
        // total.
        while (retryLogin && hasRetriesLeft()) {
            HttpConnection connection = null;
            ServerResponse response = null;
            try {
                // cancelled is checked before each step. After a cancel, every remaining round
                // does nothing until the retries run out.
                if (!cancelled) {
                    connection = LoginClient.openConnection
                        ("mobilestatus", state);
                }
                if (connection != null) {
                    if (!cancelled) {
                        ByteArrayOutputStream byteStream =
                            new ByteArrayOutputStream();
                        DataOutputStream dataOut = 
                            new DataOutputStream(byteStream);
                        // The body is only the client version "2.1" in writeUTF form: a two-byte
                        // length followed by modified UTF-8.
                        dataOut.writeUTF("2.1");
                        dataOut.flush();
                        byte[] data = byteStream.toByteArray();
                        dataOut.close();
                        LoginClient.sendBytes(data, connection);
                    }
                    if (!cancelled) {
                        response = LoginClient.handleResponse
                            (connection, state);
                        if (response.isSuccess()) {
                            handleResponse(response, state);
                            retryLogin = false;
                        }
                    }
                }
            } finally {
                // Closed in finally, so the connection is released even when sending or parsing
                // throws.
                if (connection != null) {
                    connection.close();
                }
            }
            // Only a reply that did not succeed and carries one of these flags leads to
            // re-authentication. The loop then tries again while retries remain.
            if (retryLogin && response != null) {
                if (response.isSessionExpired()) {
                    LoginClient.login(state);
                } else if (response.isLoginRequired()) {
                    LoginTask task = new LoginTask
                        (true, getMidlet(), getScreen());
                    task.execute(state);
                }
            }
        }
    }

    private void handleResponse(ServerResponse response, SyncState state)
        throws IOException {
        DataInputStream stream = response.getStream();
        // Code 0 is followed by an int count and that many records; code 1 by a string array. Any
        // other code shows a failure and marks the state as logged out.
        short code = stream.readShort();
        if (code == 0) {
            int len = stream.readInt();
            // A negative count from the stream throws NegativeArraySizeException here.
            ServerRecord[] records = new ServerRecord[len];
            for (int i = 0; i < len; i++) {
                ServerRecord record = new ServerRecord();
                record.setTimestamp(stream.readLong());
                record.setDetail(stream.readUTF());
                record.setNote(stream.readUTF());
                record.setStatus(stream.readShort());
                record.setName(stream.readUTF());
                // lastSeen is the local receive time, not a value read from the reply.
                record.setLastSeen(System.currentTimeMillis());
                records[i] = record;
            }
            // The current screen becomes the parent of the new list. An AnimatedCanvas is
            // re-rendered first so that returning to it shows fresh content.
            Displayable current = refreshCurrent();
            BuddyList list =
                new BuddyList(records, getMidlet(), current);
            setScreen(list);
        } else if (code == 1) {
            String[] groups = LoginClient.readStringArray(stream);
            Displayable current = refreshCurrent();
            ListCanvas listcanvas = 
                new ListCanvas(groups, getMidlet(), current);
            setScreen(listcanvas);
        } else {
            showFailure();
            state.setLoggedIn(false);
        }
        stream.close();
    }

    private Displayable refreshCurrent() {
        Displayable current = getScreen();
        if (current instanceof AnimatedCanvas) {
            ((AnimatedCanvas) current).update();
        }
        return current;
    }
}
