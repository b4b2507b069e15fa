package com.lordadex.honeylocation.mobile.request;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationRecordStore;
import com.lordadex.honeylocation.mobile.sync.UploadTask;

import java.util.Vector;

/**
 * One background loop that uploads stored readings while logged in. It then blocks until notified
 * on this instance.
 */
public final class SyncWorker implements Runnable {

    private static SyncWorker instance;
    private HoneyLocationMIDlet midlet;
    private SyncState state;

    private SyncWorker() {}

    /**
     * Each call starts another thread running the same loop and overwrites state and midlet for
     * all of them.
     */
    public final void start(SyncState state, HoneyLocationMIDlet midlet) {
        this.state = state;
        this.midlet = midlet;
        Thread thread = new Thread(this);
        thread.start();
    }

    public static SyncWorker getInstance() {
        if (instance == null) {
            instance = new SyncWorker();
        }
        return instance;
    }

    public final void run() {
        for (;;) {
            try {
                LocationRecordStore store =
                    LocationRecordStore.getInstance();

                if (state.isLoggedIn()) {
                    try {
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {

                    }

                    // Batches hold at most 250 readings. Any confirmed count above zero removes
                    // the whole batch from the store; otherwise the same batch is sent again.
                    Vector cellPositions =
                        store.loadCellPositions(250);
                    UploadTask task;
                    Thread thread;
                    int retries = 0;
                    // Logging out ends the loop, and unsent readings stay in the store for the
                    // next wake-up.
                    while (state.isLoggedIn() && !cellPositions.isEmpty()) {
                        task = new UploadTask(midlet, null, cellPositions);
                        thread = new Thread(task);
                        thread.start();
                        // join makes uploads strictly sequential, so this loop blocks for the
                        // whole of each attempt.
                        thread.join();
                        if (task.getConfirmedCount() > 0) {
                            store.removeCellPositions(cellPositions);
                            cellPositions =
                                store.loadCellPositions(250);
                            retries = 0;
                        } else {
                            // With retries starting at 0, five failures each wait 12 s (60 s in
                            // all). The sixth failure waits 300 s and restarts the count.
                            if (retries == 5) {
                                // Back off for five minutes after five
                                // unsuccessful attempts in a row.
                                retries = 0;
                                try {
                                    Thread.sleep(300000);
                                } catch (InterruptedException e) {

                                }

                            } else {
                                try {
                                    Thread.sleep(12000);
                                } catch (InterruptedException e) {

                                }
                                retries++;
                            }
                        }
                    }

                    // Cell positions are uploaded first, then positions, then mass positions; each
                    // queue must be empty or logged out before the next starts.
                    Vector positions =
                        store.loadPositions(250);
                    retries = 0;
                    while (state.isLoggedIn() && !positions.isEmpty()) {
                        task = new UploadTask(positions, midlet, null);
                        thread = new Thread(task);
                        thread.start();
                        thread.join();
                        if (task.getConfirmedCount() > 0) {
                            store.removePositions(positions);
                            positions =
                                store.loadPositions(250);
                            retries = 0;
                        } else {
                            if (retries == 5) {
                                // Back off for five minutes after five
                                // unsuccessful attempts in a row.
                                retries = 0;
                                try {
                                    Thread.sleep(300000);
                                } catch (InterruptedException e) {

                                }

                            } else {
                                try {
                                    Thread.sleep(12000);
                                } catch (InterruptedException e) {

                                }
                                retries++;
                            }
                        }
                    }
                    
                    Object[] mpos = store.loadMassPositions();
                    retries = 0;
                    // null means no mass positions remain. Element 0 is the batch and element 1
                    // the id used to remove it.
                    while (state.isLoggedIn() && mpos != null) {
                        Vector mposVec = (Vector) mpos[0];
                        Integer mposId = (Integer) mpos[1];
                        task = new UploadTask(mposVec, midlet, null);
                        thread = new Thread(task);
                        thread.start();
                        thread.join();
                        if (task.getConfirmedCount() > 0) {
                            store.removeMassPosition(mposId);
                            mpos = store.loadMassPositions();
                            retries = 0;
                        } else {
                            if (retries == 5) {
                                // Back off for five minutes after five
                                // unsuccessful attempts in a row.
                                retries = 0;
                                try {
                                    Thread.sleep(300000);
                                } catch (InterruptedException e) {

                                }
                            } else {
                                try {
                                    Thread.sleep(12000);
                                } catch (InterruptedException e) {

                                }
                                retries++;
                            }
                        }
                    }
                }
                
                // Runs even when logged out. Once 250 or more readings are stored, 250 of them are
                // archived.
                int totalReadings = store.getPositionCount();
                if (totalReadings >= 250) {
                    store.archivePositions(250);
                }
                try {
                    // No timeout, so nothing further happens until other code calls notify on this
                    // instance.
                    synchronized (this) {
                        wait();
                    }
                } catch (InterruptedException e) {

                }
            } catch (Throwable e) {

            }
        }
    }
}
