package com.lordadex.honeylocation.mobile.c;

/**
 * One cell of the mobile network: country and network code, area,
 * cell id, when it was seen and its record in the store.
 */
public final class CellPosition {

    private String mcc;
    private String mnc;
    private String lac;
    private String cid;
    private long timestamp;
    private int recordId;

    public final String getMcc() {
        return mcc;
    }

    public final void setMcc(final String mcc) {
        this.mcc = mcc;
    }

    public final String getMnc() {
        return mnc;
    }

    public final void setMnc(final String mnc) {
        this.mnc = mnc;
    }

    public final String getLac() {
        return lac;
    }

    public final void setLac(final String lac) {
        this.lac = lac;
    }

    public final String getCid() {
        return cid;
    }

    public final void setCid(final String cid) {
        this.cid = cid;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public final int getRecordId() {
        return recordId;
    }

    /**
     * Set by CellInfo only while tracking is on; otherwise 0.
     */
    public final void setRecordId(final int recordId) {
        this.recordId = recordId;
    }

    public final String toString() {
        // Fields never set print as "null"; CellInfo sets only the cell id and time, so its
        // positions show null MCC, MNC and LAC.
        return "MCC: " + mcc + ", MNC: " + mnc + ", LAC: " + lac + ", Cell-ID: " + cid
                + ", Time: " + timestamp;
    }
}
