/*
 * Stand-in for the JSR-179 Location (no registry serves JSR-179): one fix.
 */
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final long timestamp;

    /**
     * JSR-179 Location offers only a protected no-argument constructor.
     */
    public Location(QualifiedCoordinates coordinates, float speed, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.timestamp = timestamp;
    }

    public QualifiedCoordinates getQualifiedCoordinates() { return coordinates; }
    public float getSpeed() { return speed; }
    public long getTimestamp() { return timestamp; }
    public boolean isValid() { return coordinates != null; }
}
