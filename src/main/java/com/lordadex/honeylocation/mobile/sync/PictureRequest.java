package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.LoginClient;
import com.lordadex.honeylocation.mobile.request.ServerResponse;
import com.lordadex.honeylocation.mobile.request.ServiceException;
import com.lordadex.honeylocation.mobile.request.SyncState;
import com.lordadex.honeylocation.mobile.screen.ListCanvas;
import com.lordadex.honeylocation.mobile.screens.ImageCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Request information about and an image for a picture record.
 * 
 */
public final class PictureRequest extends RetryingTask {
	/**
	 * Id sent with the info request and copied into the PictureInfo.
	 */
	private long pictureId;

	private boolean cancelled;

	private short zoom;

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            the picture record id to request
	 * @param size
	 *            the size of the image to download
	 * @param midlet
	 *            application parameters
	 * @param previous
	 *            screen that issued the task
	 */
	public PictureRequest(long id, short size, HoneyLocationMIDlet midlet,
			Displayable previous) {
		super(midlet, previous);
		pictureId = id;
		zoom = size;
	}

	public final String getTitle() {
		ResourceStore store = ResourceStore.getInstance();
		return store.getText(114);
	}

	public final void cancel() {
		// Cancel button has been pushed
		cancelled = true;
		stop();
	}

	/**
	 * Two stages. The image download runs only when the info request returned status 0.
	 */
	public final void request(SyncState session) throws IOException,
			ServiceException {
		if (!session.isLoggingIn()) {
			PictureInfo info = null;
			boolean retry = true;
			while (retry && hasRetriesLeft()) {
				// Try Server
				HttpConnection connection = null;
				ServerResponse response = null;
				try {
					if (!cancelled) {
						connection = LoginClient.openConnection(
								"mobileshowpictureinfo", session);
					}
					if (connection != null) {
						if (!cancelled) {
							ByteArrayOutputStream output = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(output);
							// Layout: version, picture id, size.
							dos.writeUTF("3.0");
							dos.writeLong(pictureId);
							dos.writeShort(zoom);
							dos.flush();
							byte[] buffer = output.toByteArray();
							dos.close();

							// Write data to the connection
							LoginClient.sendBytes(buffer, connection);
						}
						if (!cancelled) {
							response = LoginClient
									.handleResponse(connection, session);
							if (response.isSuccess()) {
								DataInputStream dis = response.getStream();
								short status = dis.readShort();

								// Status 0: successful, picture information
								// follows
								if (status == 0) {
									// These reads must follow the server's order: kind, timestamp,
									// URL, description, name.
									info = new PictureInfo();
									info.setId(pictureId);
									info.setKind(dis.readShort());
									info.setTimestamp(dis.readLong());
									info.setUrl(dis.readUTF());
									info.setDescription(dis.readUTF());
									info.setName(dis.readUTF());
								} else if (status == 1) {
									// Status 1: error string array follows
									String[] messageList = LoginClient
											.readStringArray(dis);

									setNextScreen(new ListCanvas(messageList,
											getMidlet(), getScreen()));
								} else {
									showError();
									session.setLoggedIn(false);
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

			// The image stage gets its own budget of five attempts.
			resetRetries();
			retry = true;
			// info stays null after status 1, any other status, or an exhausted info loop, and the
			// download is then skipped.
			while (info != null && retry && hasRetriesLeft()) {
				HttpConnection imageConnection = null;
				try {
					if (!cancelled) {
						// Setup HTTP connection for downloading the image
						imageConnection = LoginClient.openConnection(
								"mobileshowpicture", session);
						// Nothing is written to this connection before the response is read.
						if (imageConnection != null) {
							// Image is downloaded here
							if (!cancelled) {
								// While cancelled, the loop opens nothing and just runs out its
								// remaining attempts.
								retry = downloadImage(info, imageConnection);
							}
						}
					}
				} finally {
					if (imageConnection != null) {
						imageConnection.close();
					}
				}
			}
		}
	}

	/**
	 * Download an image from the server.
	 * 
	 * @param info
	 *            the information that corresponds to the image
	 * @param connection
	 *            the connection to use to request the image
	 * @return true if it should be retried, false if it completed or aborted.
	 */
	private boolean downloadImage(PictureInfo info, HttpConnection connection)
			throws IOException, ServiceException {
		// A non-200 code throws IOException, which run() retries up to three times. A null body
		// asks for another attempt. A decode failure becomes ServiceException 6.
		boolean retry = true;
		// Check response code
		int code = connection.getResponseCode();
		if (code == HttpConnection.HTTP_OK) {

			// Successful
			byte[] image = LoginClient.readBody(connection);
			if (image != null) {
				retry = false;
				// Show the image
				Image pic = null;
				try {
					pic = Image.createImage(image, 0, image.length);

					if (pic != null) {
						setNextScreen(new ImageCanvas(pic, info,
								getMidlet(), getScreen()));
					}
				} catch (Exception e) {
					throw new ServiceException(6);
				}
			}
		} else {
			// Error in connection
			ResourceStore store = ResourceStore.getInstance();
			throw new IOException(store.getText(85));
		}

		return retry;

	}
}
