package com.lordadex.honeylocation.mobile.c;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * Passes provider events on to the GpsReceiver and opens the provider for it.
 */
public final class LocationProviderListener implements LocationListener {

    private GpsReceiver handler;
	
	/**
	 * Constructor.
	 * 
	 * @param handler The handler.
	 */
	public LocationProviderListener(final GpsReceiver handler) {
	    this.handler = handler;
	}
	
	/**
	 * {@inheritDoc}
	 * @see javax.microedition.location.LocationListener#locationUpdated(javax.microedition.location.LocationProvider, javax.microedition.location.Location)
	 */
	public final void locationUpdated(final LocationProvider provider, final Location location) {
		handler.onLocationUpdated(provider, location);		
	}

	/**
	 * {@inheritDoc}
	 * @see javax.microedition.location.LocationListener#providerStateChanged(javax.microedition.location.LocationProvider, int)
	 */
	public final void providerStateChanged(final LocationProvider provider, final int stateChanged) {
		handler.onProviderStateChanged(provider);
	}

	/**
	 * Inits the provider to retrieve the GPS signals.
	 * @return The opened location provider.
	 * @throws LocationException If no location provider is available.
	 */
	public final LocationProvider openProvider() throws LocationException {
		
		// Criteria are tried from strictest to none, and the first that yields a provider wins: 25
		// m with speed, course and altitude, then 1000 m, then 1000 m at low power, then 1000 m
		// alone, then the defaults.
		Criteria fineCriteria = new Criteria();
		fineCriteria.setHorizontalAccuracy(25);
		fineCriteria.setVerticalAccuracy(25);
		fineCriteria.setPreferredResponseTime(0);
		fineCriteria.setPreferredPowerConsumption(Criteria.NO_REQUIREMENT);
		fineCriteria.setCostAllowed(false);
		fineCriteria.setSpeedAndCourseRequired(true);
		fineCriteria.setAltitudeRequired(true);
		fineCriteria.setAddressInfoRequired(false);
		
		LocationProvider myProvider = LocationProvider.getInstance(fineCriteria);
		
		if (myProvider == null) {
			Criteria coarseCriteria = new Criteria();
			coarseCriteria.setHorizontalAccuracy(1000);
			coarseCriteria.setVerticalAccuracy(1000);
			coarseCriteria.setPreferredResponseTime(0);
			coarseCriteria.setPreferredPowerConsumption(Criteria.NO_REQUIREMENT);
			coarseCriteria.setCostAllowed(false);
			coarseCriteria.setSpeedAndCourseRequired(true);
			coarseCriteria.setAltitudeRequired(true);
			coarseCriteria.setAddressInfoRequired(false);
			
			myProvider = LocationProvider.getInstance(coarseCriteria);
		}
		
		if (myProvider == null) {
			Criteria lowPowerCriteria = new Criteria();
			lowPowerCriteria.setHorizontalAccuracy(1000);
			lowPowerCriteria.setVerticalAccuracy(1000);
			lowPowerCriteria.setPreferredPowerConsumption(Criteria.POWER_USAGE_LOW);
			
			myProvider = LocationProvider.getInstance(lowPowerCriteria);
		}
		
		if (myProvider == null) {
			Criteria accuracyCriteria = new Criteria();
			accuracyCriteria.setHorizontalAccuracy(1000);
			accuracyCriteria.setVerticalAccuracy(1000);
			
			myProvider = LocationProvider.getInstance(accuracyCriteria);
		}
		
		if (myProvider == null) {
			Criteria defaultCriteria = new Criteria();
			myProvider = LocationProvider.getInstance(defaultCriteria);
		}
		
		// Reached only when even default criteria give no provider.
		if (myProvider == null)
			throw new LocationException("LocationProvider is null");
		
		// An interval of -1 asks the provider for its default update interval.
		myProvider.setLocationListener(this, -1, 0, 0);
		return myProvider;
	}
	
	/**
	 * Formats the coordinate.
	 * 
	 * @param coordinate The coordinate.
	 * @return The formatted coordinate.
	 */
	public static String formatCoordinate(final double coordinate) {
		
		// Get details 'before' the comma
		Double coord = new Double(coordinate);
		// longValue() truncates toward zero, so -0.25 gives 0 and loses its sign, which the return
		// puts back.
		long coordDegree = coord.longValue();
		
		// Calculate details 'behind' the comma
		double coordMinute = coordinate - coordDegree;
		// Keeps up to seven digits after "0.": 52.5 gives "5", and a fraction printed as
		// 0.123456789 gives "1234567".
		String coordMinuteString = Double.toString(Math.abs(coordMinute));
		if (coordMinuteString.length() > 9) {
			coordMinuteString = coordMinuteString.substring(2, 9);
		} else {
			coordMinuteString = coordMinuteString.substring(2);
		}
		
		// a coordinate between -1 and 0 keeps its sign
		return (coordinate < 0 && coordDegree == 0 ? "-" : "") + coordDegree + "," + coordMinuteString;
	}
}
