/*
 * Stand-in for the JSR-179 LocationProvider (no registry serves JSR-179).
 * The provider plays the fixes of a text file, named by the system property
 * "location.fixes", to its listener, one line per interval
 * ("location.fixes.interval" milliseconds, 1000 by default). A line is
 * "latitude longitude altitude speed" (speed in m/s); the file is played
 * again from its start once it ends. Without the property, or without
 * "microedition.location.version", no provider is available.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider implements Runnable {
    public static final int AVAILABLE = 1;
    public static final int OUT_OF_SERVICE = 3;

    private final List<Location> fixes;
    private final long interval;
    private volatile LocationListener listener;
    private Thread player;

    private LocationProvider(List<Location> fixes, long interval) {
        this.fixes = fixes;
        this.interval = interval;
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String file = System.getProperty("location.fixes");
        if (System.getProperty("microedition.location.version") == null || file == null)
            return null;
        List<Location> fixes = new ArrayList<Location>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null;) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 4 || f[0].startsWith("#"))
                    continue;
                fixes.add(new Location(new QualifiedCoordinates(Double.parseDouble(f[0]),
                        Double.parseDouble(f[1]), Float.parseFloat(f[2]), 5f, 10f),
                        Float.parseFloat(f[3]), 0L));
            }
        } catch (IOException e) {
            throw new LocationException(e.getMessage());
        }
        if (fixes.isEmpty())
            return null;
        return new LocationProvider(fixes, Long.getLong("location.fixes.interval", 1000L));
    }

    public synchronized void setLocationListener(LocationListener listener, int interval,
            int timeout, int maxAge) {
        this.listener = listener;
        if (listener != null && player == null) {
            player = new Thread(this, "location-fixes");
            player.setDaemon(true);
            player.start();
        }
    }

    public void run() {
        for (int i = 0; listener != null; i = (i + 1) % fixes.size()) {
            Location fix = fixes.get(i);
            LocationListener l = listener;
            if (l != null)
                l.locationUpdated(this, new Location(fix.getQualifiedCoordinates(), fix.getSpeed(),
                        System.currentTimeMillis()));
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
