/*
 * Stand-in for the JSR-179 LocationException (no registry serves JSR-179).
 */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
