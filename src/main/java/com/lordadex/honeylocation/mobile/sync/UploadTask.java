package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.c.CellPosition;
import com.lordadex.honeylocation.mobile.c.LocationSample;
import com.lordadex.honeylocation.mobile.request.LoginClient;
import com.lordadex.honeylocation.mobile.request.ServerResponse;
import com.lordadex.honeylocation.mobile.request.ServiceException;
import com.lordadex.honeylocation.mobile.request.SyncState;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Uploads one batch of location positions or cell positions.
 */
public final class UploadTask extends RetryingTask {
	/**
	 * One batch of either cell positions or location samples. The kind fixes both the endpoint and
	 * the record layout.
	 */
	private final Vector positions;
	/**
	 * Fixed by the constructor that ran. The midlet-first constructor takes cell positions; the
	 * Vector-first one takes location samples.
	 */
	private final boolean cells;
	private boolean cancelled;
	private int confirmedCount;

	/**
	 * Creates the task for a batch of cell positions.
	 *
	 * @param midlet midlet
	 * @param screen return screen, null in the background
	 * @param cellPositions the CellPosition batch
	 */
	public UploadTask(HoneyLocationMIDlet midlet, Displayable screen, Vector cellPositions) {
		super(midlet, screen);
		this.positions = cellPositions;
		this.cells = true;
	}

	/**
	 * Creates the task for a batch of location positions.
	 *
	 * @param locationPositions the LocationSample batch
	 * @param midlet midlet
	 * @param screen return screen, null in the background
	 */
	public UploadTask(Vector locationPositions, HoneyLocationMIDlet midlet, Displayable screen) {
		super(midlet, screen);
		this.positions = locationPositions;
		this.cells = false;
	}

	public final String getTitle() {
		return ResourceStore.getInstance().getText(119);
	}

	/**
	 * Cancels the request.
	 */
	public final void cancel() {
		// Only sets the flag; unlike StatusTask it does not call stop(). Steps already running
		// finish.
		cancelled = true;
	}

	public final void request(SyncState context) throws IOException, ServiceException {
		if (!context.isLoggingIn()) {
			boolean retry = true;
			// Retries until success or until the retries run out; a null response just goes round
			// again.
			while (retry && hasRetriesLeft()) {
				HttpConnection conn = null;
				ServerResponse response = null;
				try {
					if (!cancelled)
						conn = LoginClient.openConnection(cells ? "mobilecellid" : "mobilelocation", context);
					if (conn != null) {
						// The payload is rebuilt from the Vector on each attempt.
						if (!cancelled)
							LoginClient.sendBytes(writeBatch(), conn);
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
	 * Layout: UTF "3.0", an int count, then each record. A cell record is four UTF strings and a
	 * long timestamp. A location sample is 4+4+8+8+4+4+8 = 40 bytes. Example: 250 samples give 5 +
	 * 4 + 10000 = 10009 bytes.
	 */
	private byte[] writeBatch() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF("3.0");
		dos.writeInt(positions.size());
		for (Enumeration e = positions.elements(); e.hasMoreElements();) {
			if (cells) {
				// Every element must match the mode's type, or a ClassCastException ends the
				// write.
				CellPosition cell = (CellPosition) e.nextElement();
				// A null field is written as "", since writeUTF(null) throws a
				// NullPointerException.
				dos.writeUTF(cell.getMcc() == null ? "" : cell.getMcc());
				dos.writeUTF(cell.getMnc() == null ? "" : cell.getMnc());
				dos.writeUTF(cell.getLac() == null ? "" : cell.getLac());
				dos.writeUTF(cell.getCid() == null ? "" : cell.getCid());
				dos.writeLong(cell.getTimestamp());
			} else {
				LocationSample sample = (LocationSample) e.nextElement();
				dos.writeFloat(sample.getSpeed());
				dos.writeFloat(sample.getAltitude());
				dos.writeDouble(sample.getLatitude());
				dos.writeDouble(sample.getLongitude());
				dos.writeFloat(sample.getHorizontalAccuracy());
				dos.writeFloat(sample.getVerticalAccuracy());
				dos.writeLong(sample.getTimestamp());
			}
		}
		dos.flush();
		byte[] data = baos.toByteArray();
		dos.close();
		return data;
	}

	private void handleResponse(ServerResponse response, SyncState context) throws IOException {
		DataInputStream reader = response.getStream();
		short code = reader.readShort();
		// For code 1 or any error code, confirmedCount stays 0, and SyncWorker then treats the
		// batch as failed.
		if (code == 0) {
			// the number of positions the server confirmed
			confirmedCount = reader.readInt();
		} else if (code == 1) {
			String[] messages = LoginClient.readStringArray(reader);
			setNextScreen(new ListCanvas(messages, getMidlet(), getScreen()));
		} else {
			showError();
			// Clearing the login stops SyncWorker's upload loops.
			context.setLoggedIn(false);
		}
		reader.close();
	}

	/**
	 * @return the number of positions the server confirmed, 0 when the
	 * 		batch was not uploaded
	 */
	public final int getConfirmedCount() {
		return confirmedCount;
	}
}
