package com.lordadex.honeylocation.mobile.request;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Plain HTTP GETs to full addresses, sharing the page cookie kept in SyncState.
 */
public final class HttpClient extends LoginClient {
    public static HttpConnection openConnection(String url, SyncState syncState) {
        try {
            // The last argument asks for timeout exceptions.
            HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.11) Gecko/2009060308 Ubuntu/9.04 (jaunty) Firefox/3.0.11");
            // The cookie from an earlier response is sent back so later requests share the page
            // session.
            if (syncState.getPageCookie() != null) {
                conn.setRequestProperty("Cookie", syncState.getPageCookie());
            }
            conn.setRequestProperty("Content-Encoding", "UTF-8");
            return conn;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static byte[] readResponse(HttpConnection conn, SyncState syncState) {
        try {
            byte[] output;
            int responseCode = conn.getResponseCode();
            // The cookie is taken before the status check, so error responses update it too.
            String cookie = extractSessionCookie(conn);
            if (cookie != null) {
                syncState.setPageCookie(cookie);
            }
            // 400 gives code 1, 403 gives 2, and 500, 502, 503 and 504 give 3, each with the body
            // as message. 200 returns the body. Any other code gives 4, e.g. "HTTP response code:
            // 404".
            if (responseCode == HttpConnection.HTTP_BAD_REQUEST) {
                output = readBody(conn);
                // The body is decoded with the platform's default charset.
                throw new ServiceException(1, new String(output));
            } else if (responseCode == HttpConnection.HTTP_FORBIDDEN) {
                output = readBody(conn);
                throw new ServiceException(2, new String(output));
            } else if (responseCode == HttpConnection.HTTP_INTERNAL_ERROR || responseCode == HttpConnection.HTTP_BAD_GATEWAY || responseCode == HttpConnection.HTTP_UNAVAILABLE || responseCode == HttpConnection.HTTP_GATEWAY_TIMEOUT) {
                output = readBody(conn);
                throw new ServiceException(3, new String(output));
            } else if (responseCode == HttpConnection.HTTP_OK) {
                output = readBody(conn);
                return output;
            } else {
                throw new ServiceException(4, new StringBuffer().append("HTTP response code: ").append(responseCode).toString());
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
