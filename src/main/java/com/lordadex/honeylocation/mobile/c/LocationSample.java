package com.lordadex.honeylocation.mobile.c;

import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

/**
 * One position fix. The empty constructor and setters allow building a sample field by field;
 * distance has no setter and stays 0.0 there.
 */
public final class LocationSample {

	private double longitude;
	private float altitude;
	private double latitude;
	private float speed;
	private double distance;
	private float horizontalAccuracy;
	private float verticalAccuracy;
	
	private int status;
	
	private long timestamp;

	/**
	 * Constructor.
	 */
	public LocationSample() {
		// Nothing to do, empty constructor
	}
	
	/**
	 * Constructor.
	 * 
	 * @param location Location.
	 * @param lastLocation Last location.
	 */
	public LocationSample(final Location location, final Location lastLocation) {
		// Get speed
		this.speed = location.getSpeed();
		
		// Get qualified coordinates
		QualifiedCoordinates qc = location.getQualifiedCoordinates();
		
		// Take over the coordinate values
		this.altitude = qc.getAltitude();
		// location.getQualifiedCoordinates() must not be null here, or this constructor throws
		// NullPointerException.
		this.latitude = qc.getLatitude();
		this.longitude = qc.getLongitude();
		this.verticalAccuracy = qc.getVerticalAccuracy();
		this.horizontalAccuracy = qc.getHorizontalAccuracy();
		
		// Calculate distance
		if (lastLocation != null) {
		    // Distance in metres between the previous and current coordinates; lastLocation must
		    // also carry coordinates.
		    this.distance = lastLocation.getQualifiedCoordinates().distance(location.getQualifiedCoordinates());
		    
	        // Cut off to the accuracy of the position, if distance is better
		    if (horizontalAccuracy > distance) {
	            distance = 0.0d;
		    }
		}
		
		// Set timestamp
		this.timestamp = System.currentTimeMillis();		
	}
	
	/**
	 * Gets the longitude.
	 * 
	 * @return The longitude.
	 */
	public final double getLongitude() {	
		return longitude;
	}
	
	/**
	 * Gets the altitude.
	 * 
	 * @return The altitude.
	 */
	public final float getAltitude() {	
		return altitude;
	}
	
	/**
	 * Gets the latitude.
	 * 
	 * @return The latitude.
	 */
	public final double getLatitude() {	
		return latitude;
	}
	
	/**
	 * Gets the speed.
	 * 
	 * @return The speed.
	 */
	public final float getSpeed() {	
		return speed;
	}
	
	/**
	 * Gets the horizontal accuracy.
	 * 
	 * @return The horizontal accuracy.
	 */
	public final float getHorizontalAccuracy() {	
		return horizontalAccuracy;
	}
	
	/**
	 * Gets the vertical accuracy.
	 * 
	 * @return The vertical accuracy.
	 */
	public final float getVerticalAccuracy() {	
		return verticalAccuracy;
	}
	
	/**
	 * Gets the distance.
	 * 
	 * @return The distance.
	 */
	public final double getDistance() {	
		return distance;
	}

	/**
	 * Gets the timestamp.
	 * 
	 * @return The timestamp.
	 */
	public final long getTimestamp() {	
		return timestamp;
	}

	/**
	 * Sets the altitude.
	 * 
	 * @param altitude The altitude.
	 */
	public final void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	/**
	 * Sets the horizontal accuracy.
	 * 
	 * @param horizontalAccuracy The horizontal accuracy.
	 */
	public final void setHorizontalAccuracy(float horizontalAccuracy) {
		this.horizontalAccuracy = horizontalAccuracy;
	}

	/**
	 * Sets the latitude.
	 * 
	 * @param latitude The latitude.
	 */
	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Sets the longitude.
	 * 
	 * @param longitude The longitude.
	 */
	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Sets the speed.
	 * 
	 * @param speed The speed.
	 */
	public final void setSpeed(float speed) {
		this.speed = speed;
	}

	/**
	 * Sets the timestamp.
	 * 
	 * @param timestamp The timestamp.
	 */
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Sets the vertical accuracy.
	 * 
	 * @param verticalAccuracy The vertical accuracy.
	 */
	public final void setVerticalAccuracy(float verticalAccuracy) {
		this.verticalAccuracy = verticalAccuracy;
	}

	/**
	 * Gets the status.
	 * 
	 * @return The status.
	 */
	public final int getStatus() {
		return status;
	}
	
	/**
	 * Sets the status.
	 * 
	 * @param status The status.
	 */
	public final void setStatus(final int status) {
		this.status = status;
	}
	
}
