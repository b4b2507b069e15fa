package com.lordadex.honeylocation.mobile.core;

import com.lordadex.honeylocation.mobile.c.SynchronizedLong;

/**
 * When the last position was stored; 0 lets the next fix be stored at once.
 */
public final class TimeTracker {
    /**
     * Compared in milliseconds with each fix time; changed only after a fix is stored.
     */
    private final SynchronizedLong refreshTime = new SynchronizedLong();

    public final long getRefreshTime() {
        return refreshTime.getValue();
    }

    public final void setRefreshTime(long refreshTime) {
        this.refreshTime.setValue(refreshTime);
    }
}
