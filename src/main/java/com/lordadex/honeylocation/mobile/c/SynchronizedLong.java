package com.lordadex.honeylocation.mobile.c;

/**
 * Java does not guarantee atomic long writes, so every access goes through one lock to avoid torn
 * values.
 */
public final class SynchronizedLong {
    
    private long value;
    private Object lock = new Object();

    /**
     * Gets the value.
     * 
     * @return The value.
     */
    public final long getValue() {
        
        synchronized (lock) {
            return value;
        }
    }

    /**
     * Sets the value.
     * 
     * @param value The value.
     */
    public final void setValue(final long value) {
        
        synchronized (lock) {
            this.value = value;
        }
    }
}
