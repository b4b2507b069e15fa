/*
 * Holds the details of one downloaded picture as a plain mutable record. Each field has a getter
 * and a setter that store and return the value with no checks, so null strings and zero numbers
 * pass through unchanged.
 */
package com.lordadex.honeylocation.mobile.sync;

/**
 * Contains information about a downloaded picture.
 * 
 */
public final class PictureInfo {
	private long timestamp;

	private long id;

	private String url;

	private String description;

	private String name;

	/**
	 * Kept as a short, so callers must narrow wider integer values before calling setKind.
	 */
	private short kind;

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final short getKind() {
		return kind;
	}

	public final void setKind(short kind) {
		this.kind = kind;
	}

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}
}
