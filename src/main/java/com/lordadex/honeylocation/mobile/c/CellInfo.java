package com.lordadex.honeylocation.mobile.c;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.screen.MainCanvas;

/**
 * Watches the cell id of the phone. A new cell id is kept as the last cell
 * info and, while tracking is on, stored for upload.
 */
public final class CellInfo implements Runnable {

    /**
     * Shared by every caller that passes the same midlet.
     */
    private static CellInfo instance;

    private final HoneyLocationMIDlet midlet;
    private CellPosition lastCellInfo;
    private MainCanvas canvas;
    private Thread thread;

    private CellInfo(final HoneyLocationMIDlet midlet) {
        this.midlet = midlet;
    }

    public static synchronized CellInfo getInstance(final HoneyLocationMIDlet midlet) {
        // A different midlet gets a fresh instance with no last cell and no thread.
        if (instance == null || instance.midlet != midlet) {
            instance = new CellInfo(midlet);
        }
        return instance;
    }

    /**
     * Starts polling the cell id, once per tracking interval.
     */
    public final synchronized void start() {
        // Only the first call starts a thread; later calls do nothing.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void run() {
        while (true) {
            String cellId = CellIdReader.getCellId();
            // Only a non-null cell id that differs from the last one makes a new position, so
            // staying in one cell stores and redraws nothing.
            if (cellId != null && (lastCellInfo == null || !cellId.equals(lastCellInfo.getCid()))) {
                CellPosition position = new CellPosition();
                position.setCid(cellId);
                position.setTimestamp(System.currentTimeMillis());
                if (midlet.isTrackingEnabled()) {
                    // While tracking is off the record id stays 0.
                    position.setRecordId(LocationStore.getInstance().saveCellPosition(position));
                }
                lastCellInfo = position;
                if (canvas != null) {
                    canvas.refresh();
                }
            }
            try {
                // An interval of 0 or below still sleeps one second so the loop never spins; an
                // interval of 30 sleeps 30000 ms.
                Thread.sleep(Math.max(midlet.getTrackingInterval(), 1) * 1000L);
            } catch (InterruptedException e) {
                // An interrupt ends polling, and since the thread field stays set, start() will
                // not poll again.
                return;
            }
        }
    }

    /**
     * Refreshes the given canvas when the cell changes.
     */
    public final void attach(final MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final CellPosition getLastCellInfo() {
        return lastCellInfo;
    }
}
