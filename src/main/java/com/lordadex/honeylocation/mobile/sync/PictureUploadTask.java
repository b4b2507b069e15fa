package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.c.CellPosition;
import com.lordadex.honeylocation.mobile.c.LocationSample;
import com.lordadex.honeylocation.mobile.request.LoginClient;
import com.lordadex.honeylocation.mobile.request.ServerResponse;
import com.lordadex.honeylocation.mobile.request.ServiceException;
import com.lordadex.honeylocation.mobile.request.SyncState;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.screens.BaseCanvas;
import com.lordadex.honeylocation.mobile.screens.LocationInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Uploads a picture file to the server.
 */
public final class PictureUploadTask extends RetryingTask {
	/**
	 * failureCount survives the up to three request calls made by run(), so it reaches 3 only on
	 * the third failure.
	 */
	private LocationInfo picture;
	private byte[] imageBytes;
	private boolean uploaded;
	private boolean cancelled;
	private int failureCount;
	
	/**
	 * Creates task for the given picture.
	 * 
	 * @param imageBytes raw image contents
	 * @param picture picture info object
	 * @param midlet midlet
	 * @param screen return screen to display when done
	 */
	public PictureUploadTask(byte[] imageBytes, LocationInfo picture,
			HoneyLocationMIDlet midlet, Displayable screen) {
		super(midlet, screen);
		
		this.imageBytes = imageBytes;
		this.picture = picture;
	}
	
	public final String getTitle() {
		ResourceStore store = ResourceStore.getInstance();
		return store.getText(110);
	}
	
	/**
	 * Cancels the request and stops the task.
	 */
	public final void cancel() {
		cancelled = true;
		stop();
	}
	
	/**
	 * Phase one sends the metadata. Phase two posts the image as multipart form data, and only
	 * when the server accepted phase one.
	 */
	public final void request(SyncState context) throws IOException, ServiceException {
		try {
			if (!context.isLoggingIn()) {
				boolean doSend = false;
				boolean retry = true;
				while (retry && hasRetriesLeft()) {
					HttpConnection conn = null;
					ServerResponse response = null;
					try {
						if (!cancelled)
							conn = LoginClient.openConnection("mobilepictureinfo", context);
						if (conn != null) {
							if (!cancelled) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(baos);
								dos.writeUTF("3.0");
								// The first long is the current device time. The second is the
								// picture's own time.
								dos.writeLong(System.currentTimeMillis());
								dos.writeLong(picture.getTime());
								dos.writeUTF(picture.getName());
								dos.writeInt(picture.getIndex());
								LocationSample data = picture.getPosition();
								dos.writeFloat(data.getSpeed());
								dos.writeFloat(data.getAltitude());
								dos.writeDouble(data.getLatitude());
								dos.writeDouble(data.getLongitude());
								dos.writeFloat(data.getHorizontalAccuracy());
								dos.writeFloat(data.getVerticalAccuracy());
								// Each cell field is always written, with blank values as empty
								// strings, so the record has a fixed number of fields.
								CellPosition cell = picture.getCell();
								writeOptionalString(cell.getMcc(), dos);
								writeOptionalString(cell.getMnc(), dos);
								writeOptionalString(cell.getLac(), dos);
								writeOptionalString(cell.getCid(), dos);
								dos.flush();
								byte[] d = baos.toByteArray();
								dos.close();
								LoginClient.sendBytes(d, conn);
							}
							if (!cancelled) {
								response = LoginClient.handleResponse(conn, context);
								if (response.isSuccess()) {
									doSend = handleResponse(response, context);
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
				// The upload phase gets a fresh budget of five attempts.
				retry = true;
				resetRetries();
				while (doSend && retry && hasRetriesLeft()) {
					HttpConnection conn = null;
					ServerResponse response = null;
					try {
						if (!cancelled)
							conn = LoginClient.openConnection("mobilepicturesend", context);
						if (conn != null) {
							if (!cancelled) {
								// The boundary must never occur inside imageBytes or the form body
								// would be cut short.
								String boundary = "c0fveeSampleechetruxlysu";
								conn.setRequestProperty("Content-Type",
										"multipart/form-data; boundary=" + boundary);
								StringBuffer requestPrefix = new StringBuffer();
								requestPrefix.append("--").append(boundary).append("\r\n");
								// The filename matches the one ResultDisplayTask uses when saving
								// the picture locally.
								requestPrefix.append(
										"Content-Disposition: form-data; name=\"imgfile\"; filename=")
										.append("\"HoneyLocation").append(picture.getIndex()).append(".")
										.append(picture.getFileExtension()).append("\"").append(
												"\r\n");
								requestPrefix.append("Content-Type: image/").append(picture.getFileExtension())
										.append("\r\n").append("\r\n");
								StringBuffer requestSuffix = new StringBuffer();
								requestSuffix.append("\r\n").append("--").append(boundary)
										.append("--").append("\r\n");
								OutputStream postOutput = conn.openOutputStream();
								// The prefix and suffix are encoded with the platform default
								// charset.
								postOutput.write(requestPrefix.toString().getBytes());
								postOutput.write(imageBytes);
								postOutput.write(requestSuffix.toString().getBytes());
								postOutput.flush();
								postOutput.close();
							}
							if (!cancelled) {
								response = LoginClient.handleResponse(conn, context);
								if (response.isSuccess()) {
									doSend = handleResponse(response, context);
									retry = false;
									if (doSend) {
										if (getScreen() != null) {
											LocationStore store = LocationStore.getInstance();
											// Configuration value 11 is incremented only when the
											// task has a screen to return to.
											int count = store.loadConfInt(11).intValue();
											store.saveConfInt(count + 1, 11);
										}
										uploaded = true;
									}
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
		} catch (Throwable e) {
			// On the third failure the picture is saved locally. The exception is rethrown so
			// run() still applies its retry and report rules.
			getMidlet().setLabel("SP1: " + e.getMessage());
			failureCount++;
			if (failureCount == 3)
				launchResultTask();
			throw e;
		}
	}
	
	/**
	 * Saves the picture locally in a background thread
	 * when the midlet allows it.
	 */
	private void launchResultTask() {
		// Saving runs on its own thread and only when logging is enabled.
		if (getMidlet().isLoggingEnabled()) {
			Thread thread = new Thread(new ResultDisplayTask(this));
			thread.start();
		}
	}
	
	/**
	 * Writes an optional string to the given writer.
	 * 
	 * @param value string to write
	 * @param writer data writer
	 * 
	 * @throws IOException write failure
	 */
	private static void writeOptionalString(String value, DataOutputStream writer) throws IOException {
		if (HoneyLocationMIDlet.isBlank(value)) {
			writer.writeUTF("");
		} else {
			writer.writeUTF(value);
		}
	}

	/**
	 * Processes HTTP response.
	 * 
	 * @param response HTTP response to process
	 * @param context session and location context
	 * 
	 * @return true if picture upload can proceed,
	 * 		false otherwise.
	 * 
	 * @throws IOException read failure
	 */
	private boolean handleResponse(ServerResponse response, SyncState context) throws IOException {
		// Status 0 refreshes a BaseCanvas screen and allows the upload. Status 1 shows the server
		// messages. Any other status shows an error, logs the session out and saves the picture
		// locally.
		boolean doSend = false;
		DataInputStream reader = response.getStream();
		short code = reader.readShort();
		if (code == 0) {
			Displayable screen = getScreen();
			if (screen instanceof BaseCanvas) {
				BaseCanvas canvas = (BaseCanvas) screen;
				canvas.updateContent();
			}
			doSend = true;
		} else if (code == 1) {
			String[] messages = LoginClient.readStringArray(reader);
    		Displayable screen = new ListCanvas(messages, getMidlet(), getScreen());
    		setNextScreen(screen);
		} else {
			showError();
			context.setLoggedIn(false);
			launchResultTask();
		}
		reader.close();
		return doSend;
	}
	
	public final boolean isUploaded() {
		return uploaded;
	}
	
	final LocationInfo getPicture() {
		return picture;
	}
	final byte[] getImageBytes() {
		return imageBytes;
	}
}
