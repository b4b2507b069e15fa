package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.LoginClient;
import com.lordadex.honeylocation.mobile.request.ServerResponse;
import com.lordadex.honeylocation.mobile.request.ServiceException;
import com.lordadex.honeylocation.mobile.request.SyncState;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Sends a message to the HoneyMap server from the mobile client.
 * 
 */
public final class MessageRequest extends RetryingTask {
	private String message;

	/**
	 * Checked before each network step. Unlike the other tasks, cancel does not call stop().
	 */
	private boolean cancelled;

	/**
	 * Constructor.
	 * 
	 * @param msg
	 *            the message to send
	 * @param appParam
	 *            the application parameters
	 * @param previous
	 *            screen that issued the task
	 */
	public MessageRequest(String msg, HoneyLocationMIDlet appParam,
			Displayable previous) {
		super(appParam, previous);
		message = msg;
	}

	public final String getTitle() {
		ResourceStore store = ResourceStore.getInstance();
		return store.getText(82);
	}

	public final void cancel() {
		// Cancel button has been pushed
		cancelled = true;
	}

	/**
	 * Sends the version and the message text. The counter is not reset here, so this loop uses the
	 * budget from construction.
	 */
	public final void request(SyncState session) throws IOException,
			ServiceException {
		if (!session.isLoggingIn()) {
			boolean retry = true;
			while (retry && hasRetriesLeft()) {
				// Try Server
				HttpConnection connection = null;
				ServerResponse response = null;
				try {
					if (!cancelled) {
						connection = LoginClient.openConnection(
								"mobilecustommessage", session);
					}
					if (connection != null) {
						if (!cancelled) {
							ByteArrayOutputStream output = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(output);
							dos.writeUTF("3.0");
							// writeUTF cannot write null, and the encoded message must fit in
							// 65535 bytes.
							dos.writeUTF(message);
							dos.flush();
							byte[] buffer = output.toByteArray();
							dos.close();

							// Write data to the connection
							LoginClient.sendBytes(buffer, connection);
						}
						if (!cancelled) {
							response = LoginClient.handleResponse(
									connection, session);
							if (response.isSuccess()) {
								DataInputStream dis = response.getStream();

								// Success is indicated with a short
								short status = dis.readShort();
								// Status 0 refreshes a ListCanvas parent in place. Status 1
								// replaces the screen with the messages. Any other status throws
								// code 6, which run() reports without changing screens.
								if (status == 0) {
									// Successful, refresh the message display
									Displayable parent = getScreen();
									if (parent instanceof ListCanvas) {
										ListCanvas infoScreen = (ListCanvas) parent;
										infoScreen.update();
									}
								} else if (status == 1) {
									// Error string array follows
									String[] messageList = LoginClient
											.readStringArray(dis);

									// Show the error messages
									setNextScreen(new ListCanvas(messageList,
											getMidlet(), getScreen()));
								} else {
									// Error
									throw new ServiceException(6);
								}
								dis.close();
								retry = false;
							}
						}
					}
				} finally {
					if (connection != null) {
						connection.close();
					}
				}

				// After an expired session the login reply replaces the response, and it decides
				// whether a LoginTask runs inline.
				if (retry && response != null) {
					if (response.isSessionExpired()) {
						// Retry this request soon
						response = LoginClient.login(session);
					}
					if (response.isLoginRequired()) {
						LoginTask task = new LoginTask(true, getMidlet(),
								getScreen());
						task.request(session);
					}
				}
			}
		}
	}
}
