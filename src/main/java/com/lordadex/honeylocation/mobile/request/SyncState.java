package com.lordadex.honeylocation.mobile.request;

public final class SyncState {

    private boolean ready;
    private boolean busy;
    private String error;
    private String url;
    private int retryCount;
    private long lastUpdate;
    private Object readyLock = new Object();
    private Object busyLock = new Object();
    
    public final Object getReadyLock() {
        return readyLock;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
        if (url != null) {
            lastUpdate = System.currentTimeMillis();
        }
    }

    public final String getError() {
        return error;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final boolean isBusy() {
        synchronized (busyLock) {
            return busy;
        }
    }

    public final void setBusy(boolean busy) {
        synchronized (busyLock) {
            this.busy = busy;
        }
    }
    
    public final long getLastUpdate() {
        return lastUpdate;
    }
}
