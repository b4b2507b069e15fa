package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;

import com.lordadex.honeylocation.mobile.c.LocationSample;

import honeyserver.HoneyServer;

import org.junit.Test;

public class TrackingTest {
    @Test
    public void fixesAndCellIdsAreStoredAndUploadedWhileLoggedIn() throws Exception {
        HoneyLocationMIDlet midlet = Phone.start();
        midlet.setTrackingInterval(1);
        LocationStore store = LocationStore.getInstance();
        Phone.waitUntil("fixes stored", () -> store.countPositions() >= 2);
        HoneyServer.Account demo = Phone.server.account("demo");
        assertEquals(0, demo.positions.size());

        // 250 waiting positions become a mass batch once the next stored fix wakes SyncWorker
        for (int i = 0; i < 250; i++) {
            LocationSample sample = new LocationSample();
            sample.setLatitude(48.0 + i * 0.001);
            store.savePosition(sample);
        }
        Phone.waitUntil("mass batch made", () -> store.loadMassPositions() != null);

        Phone.logIn();
        Phone.waitUntil("positions uploaded", () -> demo.positions.size() >= 252);
        Phone.waitUntil("cell id uploaded", () -> demo.cellIds.contains("///4711"));
        Phone.waitUntil("store emptied", () -> store.loadMassPositions() == null);
    }
}
