/*
 * Stand-in for the JSR-179 Coordinates (no registry serves JSR-179): a point
 * on the WGS84 sphere and the great-circle distance between two points.
 */
package javax.microedition.location;

public class Coordinates {
    private static final double EARTH_RADIUS = 6371009.0;

    private final double latitude;
    private final double longitude;
    private final float altitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getAltitude() { return altitude; }

    /** Great-circle (haversine) distance in metres. */
    public float distance(Coordinates to) {
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
