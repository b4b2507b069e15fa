package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.c.CellPosition;
import com.lordadex.honeylocation.mobile.c.LocationSample;

/**
 * Mutable holder with no checks. Numbers start at 0 and objects at null until set, so callers must
 * null-check the position, cell and string fields.
 */
public final class LocationInfo {
    private long time;
    private LocationSample position;
    private int index;
    private String name;
    private CellPosition cell;
    private String fileExtension;
    private int recordId;
    private String fileRoot;

    public final long getTime() {
        return this.time;
    }

    /**
     * Stored as given; no unit or range is enforced here.
     */
    public final void setTime(long time) {
        this.time = time;
    }

    public final int getRecordId() {
        return this.recordId;
    }

    public final void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public final LocationSample getPosition() {
        return this.position;
    }

    public final void setPosition(LocationSample position) {
        this.position = position;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final CellPosition getCell() {
        return this.cell;
    }

    public final void setCell(CellPosition cell) {
        this.cell = cell;
    }

    public final String getFileExtension() {
        return this.fileExtension;
    }

    public final void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public final String getFileRoot() {
        return this.fileRoot;
    }

    public final void setFileRoot(String fileRoot) {
        this.fileRoot = fileRoot;
    }
}
