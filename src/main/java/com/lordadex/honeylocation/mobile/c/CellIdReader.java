/*
 * Finds the device's cell identifier by trying a fixed list of system property names in order.
 * Each later lookup runs only while HoneyLocationMIDlet.isBlank still judges the value blank, so
 * the first non-blank property wins and later keys never override it.
 */
package com.lordadex.honeylocation.mobile.c;

import com.lordadex.honeylocation.mobile.HoneyLocationMIDlet;

public final class CellIdReader {
    
    /**
     * Gets the Cell-ID.
     * 
     * @return The Cell-ID.
     */
    public static String getCellId() {

        // Get Cell-ID
        String cellId = System.getProperty("Cell-ID");

        // Get CellID
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            // The order of these checks sets priority: if both "Cell-ID" and "CellID" are set, the
            // "Cell-ID" value is kept.
            cellId = System.getProperty("CellID");
        }

        // Query phone.cid
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            System.getProperty("phone.cid");
        }

        // Get com.nokia.mid.cellid
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            cellId = System.getProperty("com.nokia.mid.cellid");
        }
        
        // Get com.sonyericsson.net.cellid
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            cellId = System.getProperty("com.sonyericsson.net.cellid");
        }
        
        // Get phone.cid
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            cellId = System.getProperty("phone.cid");
        }

        // Get com.samsung.cellid
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            cellId = System.getProperty("com.samsung.cellid");
        }

        // Get CELLID
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            cellId = System.getProperty("CELLID");
        }

        // Get com.siemens.cellid
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            cellId = System.getProperty("com.siemens.cellid");
        }

        // Get Siemens.CID
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            cellId = System.getProperty("Siemens.CID");
        }

        // Get cid
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            cellId = System.getProperty("cid");
        }

        // Cell-Id not available
        if (HoneyLocationMIDlet.isBlank(cellId)) {
            // A blank result is turned into null, so callers need to test only for null rather
            // than for blank strings as well.
            cellId = null;
        }
        
        // Returns either a value that isBlank accepted, or null.
        return cellId;
    }
}
