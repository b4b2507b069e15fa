/*
 * Shared session state for login and requests: the logged-in flag is read and written under its
 * own private lock, while the other fields are plain, and loginLock is handed out for callers to
 * synchronize on around a login.
 */
package com.lordadex.honeylocation.mobile.request;

public final class SyncState {

    private boolean loggingIn;
    private boolean loggedIn;
    private String pageCookie;
    private String sessionCookie;
    private int retryCount;
    private long lastUpdate;
    private Object loginLock = new Object();
    private Object loggedInLock = new Object();
    
    public final Object getLoginLock() {
        return loginLock;
    }

    public final boolean isLoggingIn() {
        return loggingIn;
    }

    public final void setLoggingIn(boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    public final String getSessionCookie() {
        return sessionCookie;
    }

    /**
     * Setting a non-null cookie stamps lastUpdate with the current time; setting null keeps the
     * previous stamp, so getLastUpdate() reports when a cookie was last set.
     */
    public final void setSessionCookie(String sessionCookie) {
        this.sessionCookie = sessionCookie;
        if (sessionCookie != null) {
            lastUpdate = System.currentTimeMillis();
        }
    }

    public final String getPageCookie() {
        return pageCookie;
    }

    public final void setPageCookie(String pageCookie) {
        this.pageCookie = pageCookie;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final boolean isLoggedIn() {
        synchronized (loggedInLock) {
            return loggedIn;
        }
    }

    public final void setLoggedIn(boolean loggedIn) {
        synchronized (loggedInLock) {
            this.loggedIn = loggedIn;
        }
    }
    
    public final long getLastUpdate() {
        return lastUpdate;
    }
}
