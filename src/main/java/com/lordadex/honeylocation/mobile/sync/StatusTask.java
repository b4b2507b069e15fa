package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.LoginClient;
import com.lordadex.honeylocation.mobile.request.ServerRecord;
import com.lordadex.honeylocation.mobile.request.ServerResponse;
import com.lordadex.honeylocation.mobile.request.ServiceException;
import com.lordadex.honeylocation.mobile.request.SyncState;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.screens.BaseCanvas;
import com.lordadex.honeylocation.mobile.screens.StatusList;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Server status task.
 * 
 * Requests the upload status from the server
 * and shows it in a status list.
 */
public final class StatusTask extends RetryingTask {
	private boolean showAll;
	private boolean cancelled;
	
	/**
	 * Creates the StatusTask for the given mode.
	 * 
	 * @param showAll display mode, also passed on
	 * 		to the status list
	 * @param midlet midlet
	 * @param screen parent screen to return to
	 * 		when this screen is done
	 */
	public StatusTask(boolean showAll,
			HoneyLocationMIDlet midlet,
			Displayable screen) {
		super(midlet, screen);
		this.showAll = showAll;
	}
	
	/**
	 * The title text depends on the mode: text 114 when showing all, text 81 otherwise.
	 */
	public final String getTitle() {
		ResourceStore store = ResourceStore.getInstance();
		if (showAll)
			return store.getText(114);
		return store.getText(81);
	}
	
	/**
	 * Cancels the request and stops the task.
	 */
	public final void cancel() {
		// The flag is set before stop(), so request() skips every later step of its loop. A send
		// or read already under way still finishes.
		cancelled = true;
		stop();
	}
	
	/**
	 * Does nothing while a login is in progress. It loops until a successful response or until the
	 * retries run out. Every network step checks cancelled first, so a cancel takes effect at the
	 * next step.
	 */
	public final void request(SyncState context) throws IOException, ServiceException {
		if (!context.isLoggingIn()) {
			boolean retry = true;
			while (retry && hasRetriesLeft()) {
				HttpConnection conn = null;
				ServerResponse response = null;
				try {
					if (!cancelled)
						conn = LoginClient.openConnection("mobilestatus", context);
					if (conn != null) {
						if (!cancelled) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							// The payload is only the protocol version string, the same "3.0" that
							// UploadTask writes first.
							dos.writeUTF("3.0");
							dos.flush();
							byte[] data = baos.toByteArray();
							// Closing is safe here because toByteArray has already copied the
							// buffer.
							dos.close();
							LoginClient.sendBytes(data, conn);
						}
						/** Handle response **/
						if (!cancelled) {
							response = LoginClient.handleResponse(conn, context);
							if (response.isSuccess()) {
								handleResponse(response, context);
								retry = false;
							}
						}
					}
				} finally {
					if (conn != null)
						conn.close();
				}
				// Only a failed, non-null response gets here. An expired session logs in again and
				// that login's response replaces this one. If login is still required, a LoginTask
				// runs inline on this thread before the next round.
				if (retry && response != null) {
					if (response.isSessionExpired())
						response = LoginClient.login(context);
					if (response.isLoginRequired()) {
						LoginTask task = new LoginTask(true, getMidlet(), getScreen());
						task.request(context);
					}
				}
			}
		}
	}
	
	/**
	 * Handle server status response.
	 * 
	 * @param response HTTP response
	 * @param context session and location context
	 * 
	 * @throws IOException response read failure
	 */
	private void handleResponse(ServerResponse response, SyncState context) throws IOException {
		DataInputStream reader = response.getStream();
		// The leading short selects the body. 0 is a status record list and 1 is a message list.
		// Any other value shows an error and marks the session logged out.
		short code = reader.readShort();
		if (code == 0) {
			/** Status. **/
			int count = reader.readInt();
			// A negative count is rejected before any record is read. Each record is laid out as
			// long, UTF, UTF, short, UTF. These are stored as timestamp, detail, note, status and
			// name, in that order.
			if (count < 0)
				throw new IOException("Invalid record count: " + count);
			Vector list = new Vector();
			while (list.size() < count) {
				ServerRecord record = new ServerRecord();
				long id = reader.readLong();
				record.setTimestamp(id);
				String name = reader.readUTF();
				record.setDetail(name);
				String address = reader.readUTF();
				record.setNote(address);
				short uploadCount = reader.readShort();
				record.setStatus(uploadCount);
				String phone = reader.readUTF();
				record.setName(phone);
				// lastSeen is the local time of reading, not a value from the server.
				record.setLastSeen(System.currentTimeMillis());
				list.addElement(record);
			}
			ServerRecord[] records = new ServerRecord[list.size()];
			list.copyInto(records);
			// The new list gets the screen shown now as its parent, so leaving it returns there.
			Displayable screen = currentScreen();
			screen = new StatusList(showAll, records, getMidlet(), screen);
			setNextScreen(screen);
		} else if (code == 1) {
			String[] messages = LoginClient.readStringArray(reader);
			Displayable screen = currentScreen();
    		screen = new ListCanvas(messages, getMidlet(), screen);
    		setNextScreen(screen);	
		} else {
			showError();
			// Clearing the login ends the upload loops in SyncWorker that test isLoggedIn.
			context.setLoggedIn(false);
		}
		reader.close();		
	}
	
	/**
	 * Returns the current screen. A canvas screen
	 * is notified before it is returned.
	 * 
	 * @return Displayable current screen
	 */
	private Displayable currentScreen() {
		Displayable screen = getScreen();
		if (screen instanceof BaseCanvas) {
			BaseCanvas canvas = (BaseCanvas) screen;
			canvas.getParentScreen();
		}
		return screen;
	}
}
