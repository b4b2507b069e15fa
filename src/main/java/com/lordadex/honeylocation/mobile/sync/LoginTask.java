package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.LoginClient;
import com.lordadex.honeylocation.mobile.request.ServerResponse;
import com.lordadex.honeylocation.mobile.request.ServiceException;
import com.lordadex.honeylocation.mobile.request.SyncState;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.screens.SplashCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Login or logout request task.
 */
public final class LoginTask extends RetryingTask {
	private boolean loggingIn;
	private boolean cancelled;
	/**
	 * Counts IOExceptions across retries of this task. On the third one during a logout, the
	 * session is marked as logged out.
	 */
	private int failureCount;
	
	/**
	 * Creates the LoginTask for the given parameters.
	 * 
	 * @param loggingIn true if logging in,
	 * 		false if logging out
	 * @param midlet midlet instance
	 * @param screen return screen to return to
	 * 		when login/logout is over
	 */
	public LoginTask(boolean loggingIn,
			HoneyLocationMIDlet midlet,
			Displayable screen) {
		super(midlet, screen);
		this.loggingIn = loggingIn;
	}
	
	public final String getTitle() {
		ResourceStore store = ResourceStore.getInstance();
		if (loggingIn)
			return store.getText(78);
		return store.getText(79);
	}
	
	/**
	 * Cancels the request and stops the task.
	 */
	public final void cancel() {
		// The flag is checked before each network step, so a cancel takes effect at the next step.
		cancelled = true;
		stop();
	}
	
	public final void request(SyncState context) throws IOException, ServiceException {
		try {
			// Does nothing when context.isLoggingIn() returns true.
			if (!context.isLoggingIn()) {
				boolean login = true;
				// Repeats until a success response has been handled or the retries run out.
				while (login && hasRetriesLeft()) {
					HttpConnection conn = null;
					ServerResponse response = null;
					try {
						if (!cancelled) {
							if (loggingIn)
								conn = LoginClient.openConnection("mobilelogin", context);
							else
								conn = LoginClient.openConnection("mobilelogout", context);
						}
						if (conn != null) {
							if (!cancelled) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(baos);
								// The body carries no field names, so the order is the format: the
								// version string, then for a login the width, height, the int 1,
								// and 20 strings in this order.
								dos.writeUTF("3.0");
								if (loggingIn) {
									// These are 0 unless a SplashCanvas was built earlier.
									dos.writeInt(SplashCanvas.getScreenWidth());
									dos.writeInt(SplashCanvas.getScreenHeight());
									dos.writeInt(1);
									writeOptionalString(dos, System.getProperty("microedition.platform"));
									writeOptionalString(dos, System.getProperty("microedition.encoding"));
									writeOptionalString(dos, System.getProperty("supports.video.capture"));
									writeOptionalString(dos, System.getProperty("video.encodings"));
									writeOptionalString(dos, System.getProperty("video.snapshot.encodings"));
									writeOptionalString(dos, System.getProperty("microedition.configuration"));
									writeOptionalString(dos, System.getProperty("microedition.profiles"));
									writeOptionalString(dos, System.getProperty("microedition.locale"));
									writeOptionalString(dos, System.getProperty("microedition.hostname"));
									writeOptionalString(dos, System.getProperty("microedition.location.version"));
									writeOptionalString(dos, System.getProperty("microedition.sip.version"));
									writeOptionalString(dos, System.getProperty("microedition.m3g.version"));
									writeOptionalString(dos, System.getProperty("microedition.jtwi.version"));
									writeOptionalString(dos, System.getProperty("microedition.pim.version"));
									writeOptionalString(dos, System.getProperty("wireless.messaging.sms.smsc"));
									writeOptionalString(dos, System.getProperty("wireless.messaging.mms.mmsc"));
									writeOptionalString(dos, System.getProperty("microedition.smartcardslots"));
									writeOptionalString(dos, System.getProperty("audio.encodings"));
									writeOptionalString(dos, System.getProperty("streamable.contents"));
									writeOptionalString(dos, LocationStore.getInstance().loadConfString(1));
								}
								dos.flush();
								// The bytes are taken after the flush so nothing buffered is lost.
								byte[] data = baos.toByteArray();
								dos.close();
								LoginClient.sendBytes(data, conn);
							}
							if (!cancelled) {
								response = LoginClient.handleResponse(conn, context);
								if (response.isSuccess()) {
									/** Handle login/logout response **/
									LoginTask.this.handleResponse(response, context);
									login = false;
								}
							}
						}
					} finally {
						if (conn != null)
							conn.close();
					}
					// On an expired session a fresh login is made before the next pass of the
					// loop.
					if (login && response != null && response.isSessionExpired())
						response = LoginClient.login(context);
				}
			}
		} catch (IOException e) {
			// The error is shown on the label, counted and rethrown to the caller.
			getMidlet().setLabel("CI: " + e.getMessage());
			failureCount++;
			// Only the third failure triggers this, and only when logging out.
			if (failureCount == 3 && !loggingIn)
				context.setLoggedIn(false);
			throw e;
		}
	}
	
	/**
	 * Writes optional string to data output stream.
	 * If string is null, writes an empty string instead.
	 * 
	 * @param writer data output stream
	 * @param value string value
	 * 
	 * @throws IOException write failure
	 */
	private static void writeOptionalString(DataOutputStream writer, String value) throws IOException {
		// writeUTF throws on null, so a missing property is sent as an empty string.
		if (value == null)
			value = "";
		writer.writeUTF(value);
	}
	
	/**
	 * Consumes HTTP response.
	 * 
	 * @param response HTTP response to consume
	 * @param context session and location context
	 * 
	 * @throws IOException read failure
	 */
	private void handleResponse(ServerResponse response, SyncState context) throws IOException {
		DataInputStream reader = response.getStream();
		// Response codes: 0 means success, 1 means a list of messages to show, and anything else
		// is an error.
		short code = reader.readShort();
		if (loggingIn) {
			if (code == 0) {
				String imageSettings = reader.readUTF();
				if (imageSettings == null)
					imageSettings = "";
				LocationStore store = LocationStore.getInstance();
				// Key 14 is the preferred snapshot setting that SnapshotTask tries first. It is
				// only rewritten when it differs, ignoring case.
				if (!imageSettings.equalsIgnoreCase(store.loadConfString(14)))
					store.saveConfString(imageSettings, 14);
				setNextScreen(null);
				context.setLoggedIn(true);
			} else if (code == 1) {
				String[] messages = LoginClient.readStringArray(reader);
	    		Displayable screen = new ListCanvas(messages, getMidlet(), getScreen());
	    		setNextScreen(screen);
			} else {
				showError();
				context.setLoggedIn(false);
			}
		} else {
			// A logout leaves the session logged out whatever code comes back.
			context.setLoggedIn(false);
			if (code == 0) {
				setNextScreen(null);
			} else if (code == 1) {
				String[] messages = LoginClient.readStringArray(reader);
	    		Displayable screen = new ListCanvas(messages, getMidlet(), getScreen());
	    		setNextScreen(screen);	
			} else {
				showError();
			}
		}
		reader.close();
	}
}
