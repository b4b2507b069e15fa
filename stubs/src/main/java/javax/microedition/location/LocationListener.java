/*
 * Stand-in for the JSR-179 LocationListener (no registry serves JSR-179).
 */
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
