package com.lordadex.honeylocation.mobile;

import com.lordadex.honeylocation.mobile.c.CellPosition;
import com.lordadex.honeylocation.mobile.c.LocationSample;
import com.lordadex.honeylocation.mobile.request.SyncWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Keeps positions, cell positions and configuration values in RMS record stores
 * and collects the error messages raised while accessing them.
 */
public final class LocationRecordStore {

    private static LocationRecordStore instance;
    /**
     * storeLock guards the three position stores and confLock guards the configuration store.
     * Deleting and reading a store of one group never waits on the other group.
     */
    private static Object storeLock = new Object();
    private static Object confLock = new Object();
    /**
     * Messages collect here until takeErrors returns and clears them.
     */
    private StringBuffer errors = new StringBuffer();

    private LocationRecordStore() {
    }

    public static LocationRecordStore getInstance() {
        if (instance == null) {
            instance = new LocationRecordStore();
        }
        return instance;
    }

    /**
     * Each store is deleted on its own, so one failure does not stop the rest. RMS refuses to
     * delete a store that is still open, and that error is swallowed as well.
     */
    public static void deleteStores() {
        synchronized (confLock) {
            try {
                RecordStore.deleteRecordStore("HONEY_LOCATION_CONF");
            } catch (Exception e) {
                //ignore, store may not exist
                e.getMessage();
            }
        }
        synchronized (storeLock) {
            try {
                RecordStore.deleteRecordStore("HONEY_LOCATION_POSITIONS");
            } catch (Exception e) {
                //ignore, store may not exist
                e.getMessage();
            }
        }
        synchronized (storeLock) {
            try {
                RecordStore.deleteRecordStore("HONEY_LOCATION_MASS_POSITIONS");
            } catch (Exception e) {
                //ignore, store may not exist
                e.getMessage();
            }
        }
        synchronized (storeLock) {
            try {
                RecordStore.deleteRecordStore("HONEY_LOCATION_CELL_POSITIONS");
            } catch (Exception e) {
                //ignore, store may not exist
                e.getMessage();
            }
        }
    }

    /**
     * Opening with create=true makes any missing store exist afterwards. The result is 4 lines + 2
     * + 4 + 2 + 4 = 16 entries.
     */
    public final String[] getStoreInfo() {
        RecordStore store = null;
        String[] normal = null;
        String[] mass = null;
        String[] cell = null;
        synchronized (storeLock) {
            try {
                store = RecordStore.openRecordStore("HONEY_LOCATION_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                normal = new String[]{
                        "Records Number: " + store.getNumRecords(),
                        "Occupied size: " + store.getSize() + " B",
                        "Available size: " + store.getSizeAvailable() + " B",
                        "Last Modified: " + HoneyLocationMIDlet.formatDate(store.getLastModified())};
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(store);
            }
            try {
                store = RecordStore.openRecordStore("HONEY_LOCATION_MASS_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                mass = new String[]{
                        "Records Number: " + store.getNumRecords(),
                        "Occupied size: " + store.getSize() + " B",
                        "Available size: " + store.getSizeAvailable() + " B",
                        "Last Modified: " + HoneyLocationMIDlet.formatDate(store.getLastModified())};
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(store);
            }
            try {
                store = RecordStore.openRecordStore("HONEY_LOCATION_CELL_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                cell = new String[]{
                        "Records Number: " + store.getNumRecords(),
                        "Occupied size: " + store.getSize() + " B",
                        "Available size: " + store.getSizeAvailable() + " B",
                        "Last Modified: " + HoneyLocationMIDlet.formatDate(store.getLastModified())};
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(store);
            }
        }
        String[] results = new String[16];
        int idx = 0;
        int length = normal.length;
        for (int i = 0; i < length; i++) {
            results[idx] = normal[i];
            idx++;
        }
        results[idx] = "&nbsp;";
        idx++;
        results[idx] = "--Mass Storage--";
        idx++;
        // The normal group's length is reused here because both groups hold four lines.
        for (int i = 0; i < length; i++) {
            results[idx] = mass[i];
            idx++;
        }
        results[idx] = "&nbsp;";
        idx++;
        results[idx] = "--Cell Ids--";
        idx++;
        for (int i = 0; i < cell.length; i++) {
            results[idx] = cell[i];
            idx++;
        }
        return results;
    }

    /**
     * Only missing values are written. On an empty store, writing indexes 1 to 9 in this order
     * makes each record ID equal its index, since RMS IDs start at 1 and grow by one.
     */
    public final void initConfDefaults() {
        if (getConfString(1) == null) {
            writeConfString("eng", 1);
        }
        if (getConfInt(2) == null) {
            writeConfInt(Font.SIZE_MEDIUM, 2);
        }
        if (getConfInt(3) == null) {
            writeConfInt(6, 3);
        }
        if (getConfInt(4) == null) {
            writeConfInt(1, 4);
        }
        if (getConfString(5) == null) {
            writeConfString("km/h", 5);
        }
        if (getConfString(6) == null) {
            writeConfString("", 6);
        }
        if (getConfString(7) == null) {
            writeConfString("", 7);
        }
        if (getConfInt(8) == null) {
            writeConfInt(30, 8);
        }
        if (getConfString(9) == null) {
            writeConfString("Y", 9);
        }
    }

    /**
     * An index not reached yet is appended and gets the next free ID, not idx. Writing index 5
     * into a store whose next ID is 2 stores it as record 2. New indexes must therefore be written
     * in ascending order without gaps. Returns the new ID, or -1 after an in-place update or an
     * error.
     */
    private int writeConfRecord(ByteArrayOutputStream baos, int idx) {
        RecordStore store = null;
        int recId = -1;
        synchronized (confLock) {
            try {
                store = RecordStore.openRecordStore("HONEY_LOCATION_CONF", true, RecordStore.AUTHMODE_PRIVATE, false);
                byte[] bytes = baos.toByteArray();
                if (store.getNextRecordID() <= idx) {
                    recId = store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(idx, bytes, 0, bytes.length);
                }
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(store);
            }
        }
        return recId;
    }

    /**
     * Reads only the first record the enumeration yields, and RMS leaves that order unspecified.
     * Returns {Vector, Integer record ID} so the batch can later be removed with
     * removeMassPosition. Returns null for an empty store or on any error.
     */
    public final Object[] loadMassPositions() {
        RecordStore rs = null;
        Vector vector = null;
        int id = 0;
        synchronized (storeLock) {
            try {
                rs = RecordStore.openRecordStore("HONEY_LOCATION_MASS_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                if (enumeration.hasNextElement()) {
                    id = enumeration.nextRecordId();
                    byte[] bytes = rs.getRecord(id);
                    try {
                        bais = new ByteArrayInputStream(bytes);
                        dis = new DataInputStream(bais);
                        // The count prefix is the one archivePositions writes before the samples.
                        int size = dis.readInt();
                        vector = new Vector(size);
                        for (int i = 0; i < size; i++) {
                            vector.addElement(readPosition(id, dis));
                        }
                    } finally {
                        closeInputStreams(null, bais, dis);
                    }
                }
            } catch (Exception e) {
                vector = null;
                errors.append(e.getMessage());
            } finally {
                closeStore(rs);
            }
        }
        if (vector != null) {
            return new Object[]{vector, new Integer(id)};
        }
        return null;
    }

    /**
     * The field order must match the write order in addPosition and archivePositions, which is 40
     * bytes per sample (4+4+8+8+4+4+8). The status field carries the record ID that
     * removePositions deletes by.
     */
    private static LocationSample readPosition(int id, DataInputStream dis) throws IOException {
        float speed = dis.readFloat();
        float altitude = dis.readFloat();
        double latitude = dis.readDouble();
        double longitude = dis.readDouble();
        float horAcc = dis.readFloat();
        float vertAcc = dis.readFloat();
        long timestamp = dis.readLong();
        LocationSample pos = new LocationSample();
        pos.setSpeed(speed);
        pos.setAltitude(altitude);
        pos.setLatitude(latitude);
        pos.setLongitude(longitude);
        pos.setHorizontalAccuracy(horAcc);
        pos.setVerticalAccuracy(vertAcc);
        pos.setTimestamp(timestamp);
        pos.setStatus(id);
        return pos;
    }

    public final Vector loadPositions(int maxNumber) {
        RecordStore rs = null;
        Vector vector = new Vector(maxNumber);
        int count = 0;
        synchronized (storeLock) {
            try {
                rs = RecordStore.openRecordStore("HONEY_LOCATION_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                // A read error stops the loop, and the samples read so far are still returned.
                while (enumeration.hasNextElement() && count < maxNumber) {
                    int id = enumeration.nextRecordId();
                    byte[] bytes = rs.getRecord(id);
                    try {
                        bais = new ByteArrayInputStream(bytes);
                        dis = new DataInputStream(bais);
                        vector.addElement(readPosition(id, dis));
                        count++;
                    } finally {
                        closeInputStreams(null, bais, dis);
                    }
                }
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(rs);
            }
        }
        return vector;
    }

    public final Vector loadCellPositions(int maxNumber) {
        RecordStore rs = null;
        // Capacity is fixed at 250 whatever maxNumber is. The read order must match
        // addCellPosition.
        Vector vector = new Vector(250);
        int count = 0;
        synchronized (storeLock) {
            try {
                rs = RecordStore.openRecordStore("HONEY_LOCATION_CELL_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                while (enumeration.hasNextElement() && count < maxNumber) {
                    int id = enumeration.nextRecordId();
                    byte[] bytes = rs.getRecord(id);
                    try {
                        bais = new ByteArrayInputStream(bytes);
                        dis = new DataInputStream(bais);
                        String mcc = dis.readUTF();
                        String mnc = dis.readUTF();
                        String lac = dis.readUTF();
                        String cid = dis.readUTF();
                        long timestamp = dis.readLong();
                        CellPosition cp = new CellPosition();
                        cp.setMcc(mcc);
                        cp.setMnc(mnc);
                        cp.setLac(lac);
                        cp.setCid(cid);
                        cp.setTimestamp(timestamp);
                        cp.setRecordId(id);
                        vector.addElement(cp);
                        count++;
                    } finally {
                        closeInputStreams(null, bais, dis);
                    }
                }
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(rs);
            }
        }
        return vector;
    }

    public final int getPositionCount() {
        RecordStore rs = null;
        int count = 0;
        synchronized (storeLock) {
            try {
                rs = RecordStore.openRecordStore("HONEY_LOCATION_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                count = rs.getNumRecords();
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(rs);
            }
        }
        return count;
    }

    /**
     * Archives only when at least 250 positions exist, moving exactly 250 into one mass record of
     * 4 + 250*40 = 10004 bytes. The nested loadPositions and removePositions take storeLock again,
     * which is allowed because Java monitors are re-entrant.
     */
    public final int archivePositions(int maxNum) {
        int id = -1;
        synchronized (storeLock) {
            Vector vector = loadPositions(250);
            RecordStore rs = null;
            if (vector.size() == 250) {
                try {
                    rs = RecordStore.openRecordStore("HONEY_LOCATION_MASS_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeInt(vector.size());
                    for (Enumeration e = vector.elements(); e.hasMoreElements();) {
                        LocationSample pos = (LocationSample) e.nextElement();
                        dos.writeFloat(pos.getSpeed());
                        dos.writeFloat(pos.getAltitude());
                        dos.writeDouble(pos.getLatitude());
                        dos.writeDouble(pos.getLongitude());
                        dos.writeFloat(pos.getHorizontalAccuracy());
                        dos.writeFloat(pos.getVerticalAccuracy());
                        dos.writeLong(pos.getTimestamp());
                    }
                    byte[] bytes = baos.toByteArray();
                    closeOutputStreams(null, baos, dos);
                    rs = ensureSpace(bytes, rs);
                    // The same 100-byte headroom as in ensureSpace. The record is skipped if
                    // freeing space still left too little.
                    if (rs.getSizeAvailable() > bytes.length + 100) {
                        id = rs.addRecord(bytes, 0, bytes.length);
                    }
                    // The originals are deleted only after the mass record was added, so a failed
                    // add keeps them.
                    if (id != -1) {
                        removePositions(vector);
                    }
                } catch (Exception e) {
                    errors.append(e.getMessage());
                } finally {
                    closeStore(rs);
                }
            }
        }
        return id;
    }

    // deletes the oldest records until the data fits, reopening the store after each deletion
    private RecordStore ensureSpace(byte[] bytes, RecordStore rs) throws RecordStoreException {
        try {
            String name = rs.getName();
            int sizeAvailable = rs.getSizeAvailable();
            // The oldest record is taken to be the lowest ID, since RMS IDs only grow. If the data
            // still does not fit, the store may be emptied completely.
            while (sizeAvailable < bytes.length + 100 && rs.getNumRecords() > 0) {
                RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
                int oldestId = -1;
                while (enumeration.hasNextElement()) {
                    int id = enumeration.nextRecordId();
                    if (oldestId == -1 || id < oldestId) {
                        oldestId = id;
                    }
                }
                deleteRecordAt(rs, oldestId);
                rs.closeRecordStore();
                rs = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, false);
                sizeAvailable = rs.getSizeAvailable();
            }
        } catch (RecordStoreNotOpenException e) {
            // store is no longer open, stop freeing space
        }
        // The handle may differ from the one passed in. Callers must keep using and closing the
        // returned one.
        return rs;
    }

    /**
     * Returns the new record ID, or -1 when there is no room or an error occurs.
     */
    public final int addPosition(LocationSample pos) {
        int id = -1;
        synchronized (storeLock) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("HONEY_LOCATION_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeFloat(pos.getSpeed());
                dos.writeFloat(pos.getAltitude());
                dos.writeDouble(pos.getLatitude());
                dos.writeDouble(pos.getLongitude());
                dos.writeFloat(pos.getHorizontalAccuracy());
                dos.writeFloat(pos.getVerticalAccuracy());
                dos.writeLong(pos.getTimestamp());
                byte[] bytes = baos.toByteArray();
                closeOutputStreams(null, baos, dos);
                rs = ensureSpace(bytes, rs);
                if (rs.getSizeAvailable() > bytes.length + 100) {
                    id = rs.addRecord(bytes, 0, bytes.length);
                }
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(rs);
            }
            // The worker is woken even when adding failed. notify requires holding its monitor,
            // hence the synchronized block.
            SyncWorker sw = SyncWorker.getInstance();
            synchronized (sw) {
                sw.notify();
            }
        }
        return id;
    }

    public final int addCellPosition(CellPosition position) {
        int id = -1;
        synchronized (storeLock) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("HONEY_LOCATION_CELL_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // mcc is written unchecked. A null in mnc, lac or cid is stored as an empty string
                // and read back as one.
                dos.writeUTF(position.getMcc());
                if (position.getMnc() == null) {
                    dos.writeUTF("");
                } else {
                    dos.writeUTF(position.getMnc());
                }
                if (position.getLac() == null) {
                    dos.writeUTF("");
                } else {
                    dos.writeUTF(position.getLac());
                }
                if (position.getCid() == null) {
                    dos.writeUTF("");
                } else {
                    dos.writeUTF(position.getCid());
                }
                dos.writeLong(position.getTimestamp());
                byte[] bytes = baos.toByteArray();
                closeOutputStreams(null, baos, dos);
                rs = ensureSpace(bytes, rs);
                if (rs.getSizeAvailable() > bytes.length + 100) {
                    id = rs.addRecord(bytes, 0, bytes.length);
                }
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(rs);
            }
        }
        return id;
    }

    /**
     * IDs come from the status field that readPosition fills. A failed deletion is logged and the
     * loop goes on with the next one.
     */
    public final void removePositions(Vector vector) {
        if (vector.isEmpty()) {
            return;
        }
        synchronized (storeLock) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("HONEY_LOCATION_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                for (Enumeration e = vector.elements(); e.hasMoreElements();) {
                    int id = ((LocationSample) e.nextElement()).getStatus();
                    deleteRecordAt(rs, id);
                }
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(rs);
            }
        }
    }

    public final void removeCellPositions(Vector vector) {
        if (vector.isEmpty()) {
            return;
        }
        synchronized (storeLock) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("HONEY_LOCATION_CELL_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                for (Enumeration e = vector.elements(); e.hasMoreElements();) {
                    int id = ((CellPosition) e.nextElement()).getRecordId();
                    deleteRecordAt(rs, id);
                }
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(rs);
            }
        }
    }

    public final void removeMassPosition(Integer id) {
        synchronized (storeLock) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("HONEY_LOCATION_MASS_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
                deleteRecordAt(rs, id.intValue());
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeStore(rs);
            }
        }
    }

    private void deleteRecordAt(RecordStore rs, int id) {
        // -1 is the "nothing found" value from ensureSpace and is skipped.
        if (id != -1) {
            try {
                rs.deleteRecord(id);
            } catch (RecordStoreException e) {
                errors.append(e.getMessage());
            }
        }
    }

    public final int writeConfString(String value, int idx) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        int recId = -1;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(value);
            // The bytes are copied out before the finally block closes the streams. The return
            // value is writeConfRecord's result.
            return writeConfRecord(baos, idx);
        } catch (IOException e) {
            errors.append(e.getMessage());
        } finally {
            closeOutputStreams(null, baos, dos);
        }
        return recId;
    }

    public final int writeConfInt(int value, int idx) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        int recId = -1;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(value);
            return writeConfRecord(baos, idx);
        } catch (IOException e) {
            errors.append(e.getMessage());
        } finally {
            closeOutputStreams(null, baos, dos);
        }
        return recId;
    }

    public final String getConfString(int idx) {
        String result = null;
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        synchronized (confLock) {
            try {
                store = RecordStore.openRecordStore("HONEY_LOCATION_CONF", true, RecordStore.AUTHMODE_PRIVATE, false);
                // IDs start at 1, so an index of 0 or less ends in an error and null. An index not
                // written yet gives null without an error.
                if (store.getNextRecordID() > idx) {
                    byte[] bytes = store.getRecord(idx);
                    if (bytes != null) {
                        bais = new ByteArrayInputStream(bytes);
                        dis = new DataInputStream(bais);
                        StringBuffer sb = new StringBuffer();
                        // All UTF strings in the record are joined, though writeConfString stores
                        // only one.
                        while (dis.available() > 0) {
                            String name = dis.readUTF();
                            sb.append(name);
                        }
                        result = sb.toString();
                    }
                }
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                // The conf store is opened here, so it is closed here with the streams. The
                // position loaders pass null and close their store separately.
                closeInputStreams(store, bais, dis);
            }
        }
        return result;
    }

    private void closeInputStreams(RecordStore rs, ByteArrayInputStream bais, DataInputStream dis) {
        if (dis != null) {
            try {
                dis.close();
            } catch (IOException e) {
                errors.append(e.getMessage());
            }
        }
        if (bais != null) {
            try {
                bais.close();
            } catch (IOException e) {
                errors.append(e.getMessage());
            }
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                errors.append(e.getMessage());
            }
        }
    }

    private void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                errors.append(e.getMessage());
            }
        }
    }

    private void closeOutputStreams(RecordStore rs, ByteArrayOutputStream baos, DataOutputStream dos) {
        if (dos != null) {
            try {
                dos.close();
            } catch (IOException e) {
                errors.append(e.getMessage());
            }
        }
        if (baos != null) {
            try {
                baos.close();
            } catch (IOException e) {
                errors.append(e.getMessage());
            }
        }
    }

    public final Integer getConfInt(int idx) {
        Integer result = null;
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        synchronized (confLock) {
            try {
                store = RecordStore.openRecordStore("HONEY_LOCATION_CONF", true, RecordStore.AUTHMODE_PRIVATE, false);
                if (store.getNextRecordID() > idx) {
                    byte[] bytes = store.getRecord(idx);
                    if (bytes != null) {
                        bais = new ByteArrayInputStream(bytes);
                        dis = new DataInputStream(bais);
                        // Returns null when the index was never written or reading fails.
                        result = new Integer(dis.readInt());
                    }
                }
            } catch (Exception e) {
                errors.append(e.getMessage());
            } finally {
                closeInputStreams(store, bais, dis);
            }
        }
        return result;
    }

    public final String takeErrors() {
        // Messages are joined with no separator, and a null message appears as the text "null".
        String error = errors.toString();
        errors = new StringBuffer();
        return error;
    }

}
