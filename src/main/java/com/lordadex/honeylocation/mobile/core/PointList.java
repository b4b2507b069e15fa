package com.lordadex.honeylocation.mobile.core;

import com.lordadex.honeylocation.mobile.c.LocationSample;

/**
 * One trip counter: the speed and time of the last fix, the top speed and
 * the distance since the last reset.
 */
public final class PointList {
    private float speed;
    private float topSpeed;
    private double distance;
    private long fixTime;

    /**
     * Counts a new fix.
     *
     * @param sample the fix, with its distance to the fix before
     */
    public final synchronized void add(LocationSample sample) {
        speed = sample.getSpeed();
        // The top speed only rises until reset().
        if (speed > topSpeed)
            topSpeed = speed;
        // Distances add up over every fix counted since the last reset.
        distance += sample.getDistance();
        fixTime = sample.getTimestamp();
    }

    /**
     * Zeroes all four values at once; the lock keeps add() from interleaving with it.
     */
    public final synchronized void reset() {
        speed = 0;
        topSpeed = 0;
        distance = 0;
        fixTime = 0;
    }

    public final synchronized float getSpeed() {
        return speed;
    }

    public final synchronized float getTopSpeed() {
        return topSpeed;
    }

    public final synchronized double getDistance() {
        return distance;
    }

    public final synchronized long getFixTime() {
        return fixTime;
    }
}
