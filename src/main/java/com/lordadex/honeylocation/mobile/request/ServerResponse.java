package com.lordadex.honeylocation.mobile.request;

import java.io.DataInputStream;

public final class ServerResponse {
    
    private DataInputStream stream;
    private boolean success;
    private boolean retryable;
    private boolean updateRequired;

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

    public final boolean isRetryable() {
        return retryable;
    }

    public final void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public final boolean isUpdateRequired() {
        return updateRequired;
    }

    public final void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }
}
