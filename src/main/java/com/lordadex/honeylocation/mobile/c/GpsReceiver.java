package com.lordadex.honeylocation.mobile.c;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;
import com.lordadex.honeylocation.mobile.core.TimeTracker;
import com.lordadex.honeylocation.mobile.screen.MainCanvas;
import com.lordadex.honeylocation.mobile.sync.SyncWorker;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

/**
 * Receives the GPS fixes for the position screen: keeps the formatted values
 * of the last fix, feeds the trip counters and stores the fixes for upload
 * while tracking is on, once per tracking interval.
 */
public final class GpsReceiver {

    private final MainCanvas canvas;
    private final HoneyLocationMIDlet midlet;
    private LocationProviderListener listener;
    private String latitude;
    private String longitude;
    private String speed;
    private String timestamp;
    private long lastFixTime;
    private String errorMessage;

    public GpsReceiver(final MainCanvas canvas, final HoneyLocationMIDlet midlet) {
        this.canvas = canvas;
        this.midlet = midlet;
    }

    /**
     * Must run before activate(), which opens the provider through this listener; it also clears
     * an earlier error.
     */
    public final void initialize() {
        listener = new LocationProviderListener(this);
        errorMessage = null;
    }

    /**
     * @return the scroll margin of the canvas thread restarted for the fixes
     */
    public final int getStartValue() {
        // Always 0.
        return 0;
    }

    /**
     * Opens the location provider; a failure is kept as the error message.
     */
    public final void activate() {
        // The kept error lasts until the next fix or the next initialize(); it is null if the
        // exception has no message.
        try {
            listener.openProvider();
        } catch (LocationException e) {
            errorMessage = e.getMessage();
        } catch (SecurityException e) {
            errorMessage = e.getMessage();
        }
    }

    final void onLocationUpdated(final LocationProvider provider, final Location location) {
        // The sample is measured against the previous fix before that fix is replaced, so the next
        // sample measures from this one.
        LocationSample sample = new LocationSample(location, midlet.getLastLocation());
        midlet.setLastLocation(location);
        // Both trip counters get the same sample.
        midlet.getPointsA().add(sample);
        midlet.getPointsB().add(sample);

        latitude = LocationProviderListener.formatCoordinate(sample.getLatitude());
        longitude = LocationProviderListener.formatCoordinate(sample.getLongitude());
        speed = HoneyLocationMIDlet.formatSpeed(sample.getSpeed());
        timestamp = HoneyLocationMIDlet.formatDate(sample.getTimestamp());
        lastFixTime = sample.getTimestamp();
        errorMessage = null;

        TimeTracker timeTracker = midlet.getTimeTracker();
        // At most one fix is stored per interval: with an interval of 30 and a last store at
        // 100000 ms, a fix at 125000 is skipped and one at 130000 is stored. A refresh time of 0
        // lets the first fix through.
        if (midlet.isTrackingEnabled()
                && sample.getTimestamp() - timeTracker.getRefreshTime() >= midlet.getTrackingInterval() * 1000L) {
            LocationStore.getInstance().savePosition(sample);
            // wake the worker logged in or not, as LocationRecordStore does: 250 waiting fixes become a mass batch
            SyncWorker worker = SyncWorker.getInstance();
            synchronized (worker) {
                worker.notify();
            }
            // Moved only after a store, so skipped fixes do not push the next store later.
            timeTracker.setRefreshTime(sample.getTimestamp());
        }
        canvas.refresh();
    }

    final void onProviderStateChanged(final LocationProvider provider) {
        canvas.refresh();
    }

    public final String getLatitude() {
        return latitude;
    }

    public final String getLongitude() {
        return longitude;
    }

    public final String getSpeed() {
        return speed;
    }

    public final String getTimestamp() {
        return timestamp;
    }

    public final long getLastFixTime() {
        return lastFixTime;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }
}
