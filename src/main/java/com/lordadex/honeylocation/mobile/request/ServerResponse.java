/*
 * Carries one server reply: the DataInputStream to read its body from plus three flags, success,
 * session expired and login required, which all stay false until a setter changes them.
 */
package com.lordadex.honeylocation.mobile.request;

import java.io.DataInputStream;

public final class ServerResponse {
    
    /**
     * Stored as handed over; this class neither reads nor closes the stream.
     */
    private DataInputStream stream;
    private boolean success;
    private boolean sessionExpired;
    private boolean loginRequired;

    public final DataInputStream getStream() {
        return stream;
    }

    public final void setStream(DataInputStream stream) {
        this.stream = stream;
    }

    public final boolean isSuccess() {
        return success;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final boolean isSessionExpired() {
        return sessionExpired;
    }

    public final void setSessionExpired(boolean sessionExpired) {
        this.sessionExpired = sessionExpired;
    }

    public final boolean isLoginRequired() {
        return loginRequired;
    }

    public final void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }
}
