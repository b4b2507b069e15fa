package com.lordadex.honeylocation.mobile.core;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;
import com.lordadex.honeylocation.mobile.LocationStore;

/**
 * The account the client logs in with: settings 6 and 7, written by the
 * server settings form and sent by the login.
 */
public final class ClientProperties {

    private ClientProperties() {
    }

    /**
     * @return the stored user name, null when blank
     */
    public static String getUsername() {
        return loadSetting(6);
    }

    /**
     * @return the stored password, null when blank
     */
    public static String getPassword() {
        return loadSetting(7);
    }

    private static String loadSetting(int index) {
        String value = LocationStore.getInstance().loadConfString(index);
        // Blank values come back as null, so callers test only for null.
        if (HoneyLocationMIDlet.isBlank(value))
            return null;
        return value;
    }
}
