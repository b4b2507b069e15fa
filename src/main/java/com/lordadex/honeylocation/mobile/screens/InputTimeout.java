package com.lordadex.honeylocation.mobile.screens;

/**
 * Press gate shared by all screens. A press is accepted only while its flag is clear. The flag
 * clears on release, or from the watcher 510 ms (pointer) or 250 ms (key) after the press, so a
 * lost release cannot block input.
 */
public final class InputTimeout implements Runnable {
    private boolean pointerDown;
    private Object pointerLock;
    private long pointerTime;
    private boolean keyDown;
    private Object keyLock;
    private long keyTime;
    private static InputTimeout instance;

    private InputTimeout() {
        this.pointerLock = new Object();
        this.keyLock = new Object();
        new Thread(this).start();
    }

    /**
     * The first call creates the instance and starts the watcher thread.
     */
    public static InputTimeout getInstance() {
        if(instance == null) {
            instance = new InputTimeout();
        }

        return instance;
    }

    public final void run() {
        // releases press flags that have been held longer than their timeout
        while(true) {
            try {
                while(true) {
                    // Checked every 100 ms, so a held key frees after 250 to 350 ms and a pointer
                    // after 510 to 610 ms.
                    Thread.sleep(100L);
                    synchronized(this.pointerLock) {
                        if(this.pointerDown && System.currentTimeMillis() - this.pointerTime > 510L) {
                            this.pointerDown = false;
                        }
                    }

                    synchronized(this.keyLock) {
                        if(this.keyDown && System.currentTimeMillis() - this.keyTime > 250L) {
                            this.keyDown = false;
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    public final void markPointerPressed() {
        synchronized(this.pointerLock) {
            this.pointerDown = true;
            // The time is set only on press, so the timeout counts from the press.
            this.pointerTime = System.currentTimeMillis();
        }
    }

    public final void clearPointer() {
        synchronized(this.pointerLock) {
            this.pointerDown = false;
        }
    }

    public final boolean isPointerIdle() {
        boolean idle;
        synchronized(this.pointerLock) {
            idle = !this.pointerDown;
        }

        return idle;
    }

    public final void markKeyPressed() {
        synchronized(this.keyLock) {
            this.keyDown = true;
            this.keyTime = System.currentTimeMillis();
        }
    }

    public final void clearKey() {
        synchronized(this.keyLock) {
            this.keyDown = false;
        }
    }

    public final boolean isKeyIdle() {
        boolean idle;
        synchronized(this.keyLock) {
            idle = !this.keyDown;
        }

        return idle;
    }
}
