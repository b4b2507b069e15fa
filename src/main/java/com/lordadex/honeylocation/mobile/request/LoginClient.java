package com.lordadex.honeylocation.mobile.request;

import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.ResourceStore;
import com.lordadex.honeylocation.mobile.sync.SyncWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Builds the HTTP connections for the connector service, extracts the JSESSIONID session cookie
 * from responses, logs in with the stored credentials, and decodes response bodies.
 */
public class LoginClient {

	public static HttpConnection openConnection(String service, SyncState state) 
		throws java.io.IOException
	{
		// The third argument asks the platform to throw an exception on timeout instead of
		// blocking indefinitely.
		HttpConnection connection = (HttpConnection) Connector.open("https://connector.service.example/" + service, Connector.READ_WRITE, true);
		
		connection.setRequestMethod(HttpConnection.POST);
		connection.setRequestProperty("User-Agent", "honey-location/2.1");
		// A Cookie header is sent only once a session id has been stored, so the first request of
		// a session goes out without one.
		if (state.getSessionCookie() != null) {
			// jsession already set
			connection.setRequestProperty("Cookie" , state.getSessionCookie());
		}
		connection.setRequestProperty("Content-Encoding", "UTF-8");
		
		return connection;
	}
	
	public final static String extractSessionCookie(HttpConnection connection) throws IOException {
		
		String cookie = null;
		String headerKey = "";
		// Stops at the first header index with no key, or as soon as a session id is found. Later
		// Set-Cookie headers are then not inspected.
		for (int i = 0; headerKey != null && cookie == null; ++i) {
			headerKey = connection.getHeaderFieldKey(i);
			
			if (headerKey != null) {
				headerKey = headerKey.toLowerCase();

				if ( headerKey.equals("set-cookie")) {
					// session id in a Set-Cookie header
					String cookieSet = connection.getHeaderField(i);
					// splitPair leaves parts[1] null when no ';' remains, and that ends the scan
					// of this header value.
					while ( cookieSet != null) {
						String[] parts = splitPair(cookieSet, ';');
						// Only the name is compared case-insensitively. The stored value keeps its
						// original case until the normalisation below.
						if (parts[0].toUpperCase().startsWith("JSESSIONID=")) {
							cookie = parts[0];
							break;
						}
						else
							cookieSet = parts[1];
					}
				}
				else if ( headerKey.equals("location")) {
					// session id in the redirect URL
					String cookieSet = connection.getHeaderField(i);
					while ( cookieSet != null) {
						String[] parts = splitPair(cookieSet, ';');
						if (parts[0].toUpperCase().startsWith("JSESSIONID=")) {
							cookie = parts[0];
							// extract '?'
							while (cookie != null) {
								// A redirect URL may carry the id after '?', as in
								// "path?JSESSIONID=ABC". Splitting on '?' moves to the segment
								// that starts with the id.
								parts = splitPair(cookie, '?');
								if (parts[0].toUpperCase().startsWith("JSESSIONID=")) {
									cookie = parts[0];
									break;
								}
								else
									cookie = parts[1];
							}
							break;
						}
						else
							cookieSet = parts[1];
					}
				}
			}
		}
		
		// Fallback lookups by header name, in three spellings, for platforms where the key loop
		// above finds nothing.
		if (cookie == null) {
			cookie = connection.getHeaderField("set-cookie");
			if (cookie == null) {
				cookie = connection.getHeaderField("Set-cookie");
			}
			if (cookie == null) {
				cookie = connection.getHeaderField("Set-Cookie");
			}
			if (cookie != null) {
				String cookieSet = cookie;
				while ( cookieSet != null) {
					String[] parts = splitPair(cookieSet, ';');
					if (parts[0].toUpperCase().startsWith("JSESSIONID=")) {
						cookie = parts[0];
						break;
					}
					else
						cookieSet = parts[1];
				}
			}
		}
		
		// normalize a lower-case session id name
		if (cookie != null) {
			cookie = cookie.trim();
			// Rewrites a lower-case name such as "jsessionid=ABC" to "JSESSIONID=ABC". The value
			// after the 11-character prefix is kept unchanged.
			if (cookie.indexOf("jsessionid") != -1) {
				cookie = "JSESSIONID=" + cookie.substring("JSESSIONID=".length());
			}
		}
		return cookie;
	}
	
	/**
	 * Splits at the first ch and trims both halves. parts[1] stays null when ch is absent, and the
	 * callers' loops rely on that to stop.
	 */
	private static String[] splitPair(String src, char ch) {
		String[] parts = new String[2];
		int index = src.indexOf(ch);
		if (index != -1) {
			parts[0] = src.substring(0, index).trim();
			parts[1] = src.substring(index + 1).trim();
		}
		else
			parts[0] = src.trim();
		return parts;
	}
	
	/**
	 * Reads a signed 16-bit count followed by that many modified-UTF-8 strings, the format
	 * DataOutputStream.writeUTF produces.
	 */
	public static String[] readStringArray(DataInputStream dis) throws java.io.IOException {
		short len = dis.readShort();
		String[] result = new String[len];
		for (int i = 0; i < len; ++i) {
			result[i] = dis.readUTF();
		}
		return result;
	}
	
	public static ServerResponse handleResponse(HttpConnection connection, SyncState state) throws IOException {
		
		ServerResponse result = new ServerResponse();
		int code = connection.getResponseCode();
		// The cookie is read before the status code is examined, so a redirect can still replace
		// the stored session id.
		String cookie = extractSessionCookie(connection);
		if (cookie != null)
			state.setSessionCookie(cookie);
		
		if (code == HttpConnection.HTTP_MOVED_TEMP) {
			
		    String location = connection.getHeaderField("Location");
		    // A redirect to the mobile login page means no login exists. A redirect to the plain
		    // login page means the session has expired. Any other target is treated as an error.
		    if (location.indexOf("/mobilelogin") != -1) {
		    	result.setSuccess(false);
		    	result.setSessionExpired(false);
		    	result.setLoginRequired(true);
		    }
		    else if (location.indexOf("/login") != -1) {
		    	result.setSuccess(false);
		    	result.setSessionExpired(true);
		    	result.setLoginRequired(false);
		    }
		    else
		    	throw new IOException("Service Http Address moved");
		}
		else if (code == HttpConnection.HTTP_OK) {
			// A 200 response clears the login retry counter kept by performLogin.
			state.setRetryCount(0);
			
			DataInputStream in = null;
			byte[] stream = readBody(connection);
			if (stream != null)
				in = new DataInputStream(new ByteArrayInputStream(stream));
			
			result.setStream(in);
			result.setSessionExpired(false);
			result.setLoginRequired(false);
			result.setSuccess(true);
		}
	    else if (code == HttpConnection.HTTP_INTERNAL_ERROR
	    		|| code == HttpConnection.HTTP_BAD_GATEWAY
	    		|| code == HttpConnection.HTTP_UNAVAILABLE		    		
	    		|| code == HttpConnection.HTTP_GATEWAY_TIMEOUT)
	    	throw new IOException(ResourceStore.getInstance().getText(85));
	    else
	    	throw new IOException("HTTP response code: "+code);
		return result;
	}
	
	public static byte[] readBody(HttpConnection connection) throws IOException {
		byte[] stream = null;
		
		InputStream in = null;
		try {
			in = connection.openInputStream();
			
			// getLength() returns -1 when no length is declared. Zero or an unknown length takes
			// the read-until-end branch.
			int contLen = (int) (connection.getLength());
			if (contLen > 0) {
				
				stream = new byte[contLen];
				int total = 0;
				int len = 0;
				while (total != contLen && len != -1) {
					len = in.read(stream, total, contLen - total);
					total += len;
				}
			}
			else {
				// Collects the body in 1 KB chunks. This branch returns an empty array for an
				// empty body, never null.
				ByteArrayOutputStream bous = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int r = 0;
				while ((r = in.read(buf)) != -1)
					bous.write(buf,0,r);
				
				stream = bous.toByteArray();
				bous.close();
			}
			
		} 
		finally {
			if (in != null) {
				in.close();
			}
		}
		
		return stream;
	}

	/**
	 * Returns a neutral response at once when another login is already running, without waiting.
	 * Otherwise logins are serialised on the login lock.
	 */
	public static ServerResponse login(SyncState state) throws IOException, ServiceException {
		
		ServerResponse response = null;
		if (state.isLoggingIn()) {
			response = new ServerResponse();
			response.setSessionExpired(false);
			response.setSuccess(false);
			response.setLoginRequired(false);
		}
		else {
			synchronized (state.getLoginLock()) {
				state.setLoggingIn(true);
				response = performLogin(state);
			}
		}
		return response;
	}
	
	private static ServerResponse performLogin(SyncState state) throws IOException, ServiceException {
		
		ServerResponse response = null;
		
		HttpConnection connection = null;
		try {
			// After more than 60 000 ms (60 s) since the last update, the stored session id is
			// dropped, so the login starts without a cookie.
			long elapsedTime = System.currentTimeMillis() - state.getLastUpdate();
			if (elapsedTime > 60000L)
				// jsessionid for user server expired
				state.setSessionCookie(null);
			
			connection = openConnection("j_spring_security_check", state);

			LocationStore store = LocationStore.getInstance();
			
			TimeZone tz = TimeZone.getDefault();
			String name = store.loadConfString(6);
			String password = store.loadConfString(7);
			name = urlEncode(name);
			password = urlEncode(password);
			// Values are escaped before they are joined with '&' and '=', so those characters
			// inside a name or password cannot split the form.
			String data = "j_username="+name+"&j_password="+password+"&browser=h&version="+"2.1"+"&provider="+1+"&userTimeZone="+urlEncode(tz.getID());
			byte[] bytes = data.getBytes("UTF-8");
			connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			OutputStream ous = connection.openOutputStream();
			
			ous.write(bytes);			
			ous.close();
			
			//Read data -> throw exceptions if necessary
			int code = connection.getResponseCode();
			String cookie = extractSessionCookie(connection);
			if (cookie != null)
				state.setSessionCookie(cookie);
		    
		    response = new ServerResponse();
		    // A redirect whose target does not contain "/login" counts as a successful login. The
		    // sync worker is then woken to resume.
		    if (code == HttpConnection.HTTP_MOVED_TEMP) {

			    // User not logged in - problem with name / password
			    String location = connection.getHeaderField("Location");
			    if (location.indexOf("/login") != -1)
			    	throw new ServiceException(0);
			    
		    	response.setSessionExpired(false);
		    	response.setSuccess(false);
		    	response.setLoginRequired(false);

		    	state.setLoggedIn(true);
		    	
		    	SyncWorker wrk = SyncWorker.getInstance();
		    	synchronized (wrk) {
		    		wrk.notify();
		    	}
			}
		    else if (code == HttpConnection.HTTP_INTERNAL_ERROR) {
				// Retries a 500 response with a 500 ms pause. With the counter starting at 0, the
				// seventh consecutive 500 resets the counter and throws.
				if (state.getRetryCount() > 5) {
					state.setRetryCount(0);
					throw new IOException(ResourceStore.getInstance().getText(85) + " " + code);
				}
				
				try {
					Thread.sleep(500);
				} 
				catch (InterruptedException e) {}
				
				response.setSessionExpired(false);
				response.setSuccess(false);
				response.setLoginRequired(false);

				state.setRetryCount(state.getRetryCount() + 1);
				return response;
			}
		    else
		    	throw new IOException("Strange response code after login " + code);
		}
		finally {
			// Always clears the in-progress flag, even when an exception is thrown, so later
			// login() calls are not refused forever.
			state.setLoggingIn(false);			
			if (connection != null) {
				connection.close();
			}
		}
		return response;
	}

	public static void sendBytes(byte[] bytes, HttpConnection connection) throws IOException {
		
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
		OutputStream ous;
		ous = connection.openOutputStream();
		ous.write(bytes);
		ous.flush();
		ous.close();
	}
	
	public static StringPair createResult(String toAddress, String category, String subject) {
		// Any category text containing "TCP open" is replaced with resource text 85.
		if (category.indexOf("TCP open") != -1)
			category = ResourceStore.getInstance().getText(85);
		
		return new StringPair(toAddress, category, subject);
	}
	
	/**
	 * Null becomes "". Space and the listed ASCII punctuation become %XX, and '-', '.', '_' and
	 * '~' are escaped too. Letters, digits and non-ASCII characters pass through unchanged and are
	 * encoded only later by getBytes("UTF-8").
	 */
	private static String urlEncode(String s) {

		if (s == null)
			return "";
		
		StringBuffer sb = new StringBuffer();
	
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);

			switch (ch) {
			case ' ':
				sb.append("%20");
				break;
			case '!':
				sb.append("%21");
				break;
			case '\"':
				sb.append("%22");
				break;
			case '#':
				sb.append("%23");
				break;
			case '$':
				sb.append("%24");
				break;
			case '%':
				sb.append("%25");
				break;
			case '&':
				sb.append("%26");
				break;
			case '\'':
				sb.append("%27");
				break;
			case '(':
				sb.append("%28");
				break;
			case ')':
				sb.append("%29");
				break;
			case '*':
				sb.append("%2A");
				break;
			case '+':
				sb.append("%2B");
				break;
			case ',':
				sb.append("%2C");
				break;
			case '-':
				sb.append("%2D");
				break;
			case '.':
				sb.append("%2E");
				break;
			case '/':
				sb.append("%2F");
				break;
			case ':':
				sb.append("%3A");
				break;
			case ';':
				sb.append("%3B");
				break;
			case '<':
				sb.append("%3C");
				break;
			case '=':
				sb.append("%3D");
				break;
			case '>':
				sb.append("%3E");
				break;
			case '?':
				sb.append("%3F");
				break;
			case '@':
				sb.append("%40");
				break;
			case '[':
				sb.append("%5B");
				break;
			case '\\':
				sb.append("%5C");
				break;
			case ']':
				sb.append("%5D");
				break;
			case '^':
				sb.append("%5E");
				break;
			case '_':
				sb.append("%5F");
				break;
			case '`':
				sb.append("%60");
				break;
			case '{':
				sb.append("%7B");
				break;
			case '|':
				sb.append("%7C");
				break;
			case '}':
				sb.append("%7D");
				break;
			case '~':
				sb.append("%7E");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
