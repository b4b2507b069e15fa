/*
 * Mutable holder for one record with three text fields, two long times and two short codes; it
 * does no checking, so any value, including null strings, is stored and returned as given.
 */
package com.lordadex.honeylocation.mobile.request;

public final class ServerRecord {

    private long timestamp;
    private String name;
    private String detail;
    private String note;
    /**
     * Status and kind are kept as short, so a caller with an int value must cast it and accept
     * truncation to 16 bits.
     */
    private short status;
    private long lastSeen;
    private short kind;

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final short getStatus() {
        return status;
    }

    public final void setStatus(short status) {
        this.status = status;
    }

    public final String getDetail() {
        return detail;
    }

    public final void setDetail(String detail) {
        this.detail = detail;
    }

    public final String getNote() {
        return note;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final long getLastSeen() {
        return lastSeen;
    }

    public final void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public final short getKind() {
        return kind;
    }

    public final void setKind(short kind) {
        this.kind = kind;
    }    
}
