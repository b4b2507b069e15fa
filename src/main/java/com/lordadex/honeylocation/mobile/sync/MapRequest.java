package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.request.LoginClient;
import com.lordadex.honeylocation.mobile.request.ServerRecord;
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
 * Requests map information within a task for a selected location and zoom
 * level.
 * 
 */
public final class MapRequest extends RetryingTask {
	/**
	 * Location being mapped. readMapResponse overwrites its last-seen time and kind with the
	 * values the server returns.
	 */
	private ServerRecord location;

	private boolean cancelled;

	/**
	 * Holds the constructor's imageSize. It is sent to the server as a short with the map URL
	 * request.
	 */
	private short zoom;

	/**
	 * Constructor.
	 * 
	 * @param midlet
	 *            the application parameters
	 * @param previous
	 *            screen that issued the task
	 * @param record
	 *            the current location
	 * @param imageSize
	 *            the desired dimensions of the returned map image
	 */
	public MapRequest(HoneyLocationMIDlet midlet, Displayable previous,
			ServerRecord record, short imageSize) {
		super(midlet, previous);
		location = record;
		zoom = imageSize;
	}

	public final String getTitle() {
		ResourceStore store = ResourceStore.getInstance();
		return store.getText(80);
	}

	/**
	 * The flag is checked before each network step, so a read already under way finishes but its
	 * result is not shown.
	 */
	public final void cancel() {
		// Cancel button has been pushed
		cancelled = true;
		stop();
	}

	/**
	 * Three stages: ask the server for the map URL, resolve it through an http page if needed,
	 * then download the image bytes. Nothing runs while the session is logging in.
	 */
	public final void request(SyncState session) throws IOException,
			ServiceException {
		if (!session.isLoggingIn()) {
			// This call is outside the try, so a ServiceException from it goes to run() and is not
			// reported to the server.
			String imageUrl = requestMapUrl(session);
			try {
				if (imageUrl != null) {
					// Download image
					imageUrl = findImageUrl(imageUrl, session);

					if (imageUrl != null) {
						// Try Server
						boolean retry = true;
						// The earlier stages consumed the shared counter, so the download gets a
						// fresh budget of five attempts.
						resetRetries();
						while (retry && hasRetriesLeft()) {
							// Try Server
							HttpConnection imageConnection = null;
							try {
								if (!cancelled) {
									// Setup HTTP connection to get the map
									// image
									imageConnection = HttpClient
											.openConnection(imageUrl, session);
								}
								// A null connection without cancellation leaves retry set, so the
								// loop tries again until the counter runs out.
								if (imageConnection != null && !cancelled) {
									// Map image is downloaded here
									byte[] image = HttpClient.fetchBytes(
											imageConnection, session);
									if (!cancelled) {
										if ((image != null)
												&& (image.length > 0)) {
											Image pic = Image.createImage(
													image, 0, image.length);
											if (pic != null) {
												setNextScreen(new ImageCanvas(
														pic, location,
														getMidlet(),
														getScreen()));
											} else {
												// A null next screen makes getScreen fall back to
												// the screen that issued the task.
												setNextScreen(null);
											}
										} else {
											setNextScreen(null);
										}
									}
									// Any completed fetch ends the loop, even an empty or
									// cancelled one. An empty body is not retried.
									retry = false;
								}
							} finally {
								if (imageConnection != null) {
									imageConnection.close();
								}
							}
						}
					}
				}
			} catch (ServiceException se) {
				// The label prefix identifies where the error came from.
				getMidlet().setLabel("HM: " + se.getMessage());
				reportError(se, session);
			}
		}
	}

	/**
	 * Attempt to tell the server that the map download failed.
	 * 
	 * @param se
	 *            the exception which was thrown describing both code and
	 *            message
	 * @param session
	 *            the current session parameters
	 */
	private void reportError(ServiceException se, SyncState session)
			throws IOException, ServiceException {
		// Retries are not reset here, so the report only gets whatever attempts the earlier loops
		// left, possibly none.
		boolean retry = true;
		while (retry && hasRetriesLeft()) {
			// Try Server
			HttpConnection connection = null;
			ServerResponse response = null;
			try {
				if (!cancelled) {
					connection = LoginClient.openConnection("mobilemap",
							session);
				}
				if (connection != null) {
					if (!cancelled) {
						// Write data to the connection
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(output);
						// Layout: version, a true flag marking an error report, location
						// timestamp, error code, message. The URL request sends false instead.
						dos.writeUTF("3.0");
						dos.writeBoolean(true);

						// Timestamp of the location
						dos.writeLong(location.getTimestamp());

						// Error code
						dos.writeInt(se.getCode());
						String message = se.getMessage();
						// writeUTF cannot write null, so a missing message is sent as an empty
						// string.
						if (message == null) {
							message = "";
						}
						dos.writeUTF(message);

						dos.flush();
						byte[] buffer = output.toByteArray();
						// The bytes are copied out before close, so closing the stream does not
						// affect the buffer that is sent.
						dos.close();
						LoginClient.sendBytes(buffer, connection);
					}
					if (!cancelled) {
						response = LoginClient.handleResponse(connection,
								session);
						if (response.isSuccess()) {
							// The return value is ignored. The parse still updates the location or
							// sets an error screen.
							readMapResponse(response, session);
							retry = false;
						}
					}
				}
			} finally {
				if (connection != null) {
					connection.close();
				}
			}

			// Only a reply that arrived but was not a success leads to a login. An expired session
			// logs in again, and the login reply then decides whether a full LoginTask runs
			// inline.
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

	/**
	 * Request the URL for the map image.
	 * 
	 * @param session
	 *            current session parameters
	 * @return the URL of the map image or null
	 */
	private String requestMapUrl(SyncState session) throws IOException,
			ServiceException {
		String mapUrl = null;
		boolean retry = true;
		// Each call starts with a fresh budget of five attempts.
		resetRetries();
		while (retry && hasRetriesLeft()) {
			// Try Server
			HttpConnection connection = null;
			ServerResponse response = null;
			try {
				if (!cancelled) {
					connection = LoginClient.openConnection("mobilemap",
							session);
				}
				if (connection != null) {
					if (!cancelled) {
						// Write data to the connection
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(output);
						dos.writeUTF("3.0");
						// Layout: version, false flag for a URL request, zoom, location timestamp.
						dos.writeBoolean(false);
						dos.writeShort(zoom);
						dos.writeLong(location.getTimestamp());
						dos.flush();
						byte[] buffer = output.toByteArray();
						dos.close();
						LoginClient.sendBytes(buffer, connection);
					}
					if (!cancelled) {
						response = LoginClient.handleResponse(connection,
								session);
						if (response.isSuccess()) {
							mapUrl = readMapResponse(response, session);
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
		return mapUrl;
	}

	/**
	 * Read the response from the server regarding the map image download.
	 * 
	 * @param response
	 *            the server response containing the image URL or error strings
	 * @param session
	 *            the current session information
	 * @return the map image URL or null if an error was returned by the server
	 */
	private String readMapResponse(ServerResponse response,
			SyncState session) throws IOException {
		// Status 0 is followed by a long timestamp, a short size and the URL. Status 1 is followed
		// by a string array to display. Any other status shows the generic error. Only status 0
		// returns a non-null URL.
		String mapUrl = null;
		DataInputStream dis = response.getStream();
		short status = dis.readShort();

		// Status 0 indicates a map URL follows
		if (status == 0) {
			// Use the timestamp and zoom level as returned from the server
			long ts = dis.readLong();
			location.setLastSeen(ts);
			short newSize = dis.readShort();
			// The size the server returns replaces the record's kind.
			location.setKind(newSize);

			mapUrl = dis.readUTF();
		} else if (status == 1) {
			// Error string array follows
			String[] messageList = LoginClient.readStringArray(dis);

			// Show the error messages
			setNextScreen(new ListCanvas(messageList, getMidlet(), getScreen()));
		} else {
			showError();
			// Other statuses mark the session as logged out so the next request logs in again.
			session.setLoggedIn(false);
		}

		// Close the data input stream
		dis.close();
		return mapUrl;
	}

	/**
	 * Determine the image URL based on the response from the server which
	 * possibly should be parsed.
	 * 
	 * @param mapUrl
	 *            the map image URL string sent by the server or null if an
	 *            error occurred
	 * @param session
	 *            my current session parameters
	 * @return actual image URL or null if an error occurred
	 */
	private String findImageUrl(String mapUrl, SyncState session)
			throws IOException, ServiceException {
		String imageUrl = null;
		if ((mapUrl != null) && mapUrl.startsWith("http://")) {
			boolean retry = true;
			resetRetries();
			while (retry && hasRetriesLeft()) {
				// Try to connect to the specified server
				HttpConnection connection = null;
				try {
					if (!cancelled) {
						connection = HttpClient.openConnection(mapUrl, session);
					}
					if (connection != null && !cancelled) {
						byte[] body = HttpClient.fetchBytes(connection,
								session);
						if ((body != null) && (body.length > 0)) {
							// The body is decoded with the platform default charset.
							String data = (new String(body)).trim();
							int end = data.toLowerCase().indexOf(
									"</result>");
							// A closing tag at index 0 counts as absent, and the whole body is
							// then used without validation.
							if (end > 0) {
								int start = data.toLowerCase().indexOf(
										">http://");

								// We want the last http URL in the results
								int next = data.toLowerCase().indexOf(
										">http://", start + 1);
								while ((start + 1 < end) && (next >= 0)) {
									if ((next > start) && (next + 1 < end)) {
										start = next;
									} else {
										// Next URL lies outside the results
										break;
									}
									next = data.toLowerCase().indexOf(
											">http://", start + 1);
								}

								// The URL runs from just after the '>' up to the closing tag.
								if (start + 1 < end) {
									// New URL is inside the tags
									imageUrl = data.substring(start + 1,
											end);
									if ((imageUrl != null)
											&& (imageUrl.length() != 0)
											&& imageUrl
													.startsWith("http://")) {
										// Valid URL
									} else {
										// Probably invalid data sent by the
										// server
										throw new ServiceException(5,
												imageUrl);
									}
								}
							} else {
								// No result tags, use the whole response
								imageUrl = data;
							}
						}
						// Any completed fetch ends the loop. An empty body leaves imageUrl null.
						retry = false;
					}
				} finally {
					if (connection != null) {
						connection.close();
					}
				}
			}
		}
		return imageUrl;
	}
}
