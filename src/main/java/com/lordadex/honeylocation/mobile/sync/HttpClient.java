package com.lordadex.honeylocation.mobile.sync;

import com.lordadex.honeylocation.mobile.request.LoginClient;
import com.lordadex.honeylocation.mobile.request.ServiceException;
import com.lordadex.honeylocation.mobile.request.SyncState;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Performs non-HoneyMap HTTP interaction.
 * 
 */
public final class HttpClient extends LoginClient {

	/**
	 * Completely set up an HTTP GET connection to the provided URL.
	 * 
	 * @param urlString
	 *            the URL to communicate with
	 * @param session
	 *            the connection information beyond URL, such as cookies
	 * @return the setup connection, ready to fetch the body from as required
	 */
	public static HttpConnection openConnection(String urlString,
			SyncState session) throws IOException {
		// Passing true asks for timeout exceptions, so a stalled connection fails instead of
		// hanging.
		HttpConnection connection = (HttpConnection) Connector.open(urlString,
				Connector.READ_WRITE, true);

		// Make a GET http connection
		connection.setRequestMethod(HttpConnection.GET);

		// Identify as a desktop browser
		connection.setRequestProperty(
				"User-Agent",
				"Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.11) "
						+ "Gecko/2009060308 Ubuntu/9.04 (jaunty) Firefox/3.0.11");

		// Our previously saved session cookie in the header to reestablish
		// session
		String sessionCookie = session.getPageCookie();
		// The cookie header is only sent once the session holds a cookie.
		if (sessionCookie != null) {
			connection.setRequestProperty("Cookie", session.getPageCookie());
		}

		connection.setRequestProperty("Content-Encoding", "UTF-8");
		return connection;
	}

	/**
	 * Fetch all data from the provided connection and return has a byte array.
	 * 
	 * @param connection
	 *            the connection to use and read from until completed
	 * @param session
	 *            session cookie parameters
	 * @return the data that was read
	 */
	public static byte[] fetchBytes(HttpConnection connection,
			SyncState session) throws IOException, ServiceException {
		// Asking for the response code sends the request.
		int code = connection.getResponseCode();

		// Try to remember session cookie if a new one was created
		String sessionCookie = extractSessionCookie(connection);
		if (sessionCookie != null) {
			// We hit the server, keep session
			session.setPageCookie(sessionCookie);
		}

		// Detect errors which are common
		if (code == HttpConnection.HTTP_BAD_REQUEST) {
			byte[] body = readBody(connection);
			// The body is decoded with the platform default encoding.
			throw new ServiceException(1, new String(body));
		} else if (code == HttpConnection.HTTP_FORBIDDEN) {
			byte[] body = readBody(connection);
			throw new ServiceException(2, new String(body));
		} else if ((code == HttpConnection.HTTP_INTERNAL_ERROR) || (code == HttpConnection.HTTP_BAD_GATEWAY)
				|| (code == HttpConnection.HTTP_UNAVAILABLE) || (code == HttpConnection.HTTP_GATEWAY_TIMEOUT)) {
			byte[] body = readBody(connection);
			throw new ServiceException(3, new String(body));
		} else if (code != HttpConnection.HTTP_OK) {
			// Some error which should be understood
			throw new ServiceException(4, "HTTP response code: " + code);
		}

		// Successful
		byte[] body = readBody(connection);
		return body;
	}

}
