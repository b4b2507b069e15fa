/*
 * Tracks whether a key or pointer was used recently: the mark methods set a flag and record the
 * time, and a thread started by the singleton's constructor wakes every 100 ms and clears each
 * flag once its idle limit passes. Key and pointer state each have their own lock, so a flag and
 * its time are never seen half-updated.
 */
package com.lordadex.honeylocation.mobile.screen;

public final class InactivityMonitor implements Runnable {

    private static InactivityMonitor instance;
    private boolean keyActive;
    private boolean pointerActive;
    private Object keyLock = new Object();
    private Object pointerLock = new Object();
    private long lastKeyTime;
    private long lastPointerTime;

    private InactivityMonitor() {
        Thread thread = new Thread(this);
        thread.start();
    }

    public static InactivityMonitor getInstance() {
        if (instance == null) {
            instance = new InactivityMonitor();
        }
        return instance;
    }

    public final void run() {
        // Any Throwable is caught inside the loop, so the poller never stops on an error.
        for (;;) {
            try {
                Thread.sleep(100);
                synchronized (pointerLock) {
                    if (pointerActive) {
                        // A flag can stay set up to one poll period past its limit: a pointer
                        // marked at t is cleared by the first poll after t+510 ms, at the latest
                        // near t+610 ms; keys use 250 ms the same way.
                        if (System.currentTimeMillis() - lastPointerTime > 510) {
                            pointerActive = false;
                        }
                    }
                }
                synchronized (keyLock) {
                    if (keyActive &&
                        (System.currentTimeMillis() - lastKeyTime > 250)) {
                        keyActive = false;
                    }
                }
            } catch (Throwable e) {

            }
        }
    }

    public final void markPointerActive() {
        synchronized (pointerLock) {
            pointerActive = true;
            lastPointerTime = System.currentTimeMillis();
        }
    }

    public final void clearPointerActive() {
        synchronized (pointerLock) {
            pointerActive = false;
        }
    }

    public final boolean isPointerActive() {
        synchronized (pointerLock) {
            return pointerActive;
        }
    }

    public final void markKeyActive() {
        synchronized (keyLock) {
            keyActive = true;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    public final void clearKeyActive() {
        synchronized (keyLock) {
            keyActive = false;
        }
    }

    public final boolean isKeyActive() {
        synchronized (keyLock) {
            return keyActive;
        }
    }
}
