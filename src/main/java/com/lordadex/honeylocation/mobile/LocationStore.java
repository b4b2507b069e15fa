package com.lordadex.honeylocation.mobile;

import com.lordadex.honeylocation.mobile.c.CellPosition;
import com.lordadex.honeylocation.mobile.c.LocationSample;
import com.lordadex.honeylocation.mobile.screens.LocationInfo;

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
 * Singleton over the MIDP record stores for positions, mass batches, cell ids, pictures and
 * numbered settings. Failures are never thrown to callers: each message is appended to errors and
 * collected with drainErrors().
 */
public final class LocationStore {

	private static LocationStore instance;
	private StringBuffer errors;
	
	private LocationStore() {
		errors = new StringBuffer();
	}
	
	public static LocationStore getInstance(){
		if (instance==null) {
			instance = new LocationStore();
		}
		return instance;
	}

	/**
	 * Guards only the settings store. The four data stores share dataLock below, so a settings
	 * call can run during a data call.
	 */
	private static Object confLock = new Object();

	/**
	 * Deleting a store that does not exist throws, and that is swallowed. The settings store is
	 * removed under confLock, and each data store under dataLock.
	 */
	public final void clearAll(){
		synchronized (confLock) {
			try {
				RecordStore.deleteRecordStore("HONEY_LOCATION_CONF");
			} catch (Exception e1) {
				e1.getMessage();
			}
		}
		deleteStore("HONEY_LOCATION_POSITIONS");
		deleteStore("HONEY_LOCATION_MASS_POSITIONS");
		deleteStore("HONEY_LOCATION_CELL_POSITIONS");
		deleteStore("HONEY_LOCATION_PICTURES");
	}
	
	private static Object dataLock = new Object();
	private static void deleteStore(String name){
		synchronized (dataLock) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}
	
	/**
	 * Fixed size 23: 4 headings + 3 "&nbsp;" spacers + 4 stores x 4 info lines (16).
	 */
	public final String[] listAll(){
		String[] res = null;
		synchronized (dataLock) {
			// now it's time to get all store data
			String[] stores = getStoreInfo("HONEY_LOCATION_POSITIONS");
			String[] mass = getStoreInfo("HONEY_LOCATION_MASS_POSITIONS");
			String[] cellStore = getStoreInfo("HONEY_LOCATION_CELL_POSITIONS");
			String[] pictureStore = getStoreInfo("HONEY_LOCATION_PICTURES");

			// now it's time to compile all data into one big array
			res = new String[23];
			int i = -1;
			
			res[++i] = "--Locations--";
			
			for (int j = 0; j < stores.length; j++) {
				res[++i] = stores[j];
			}
			
			res[++i] = "&nbsp;";
			res[++i] = "--Mass Storage--";
			
			for (int j = 0; j < mass.length; j++) {
				res[++i] = mass[j];
			}

			res[++i] = "&nbsp;";
			res[++i] = "--Cell Ids--";
			
			for (int j = 0; j < cellStore.length; j++) {
				res[++i] = cellStore[j];
			}

			res[++i] = "&nbsp;";
			res[++i] = "--Pictures--";
			
			for (int j = 0; j < pictureStore.length; j++) {
				res[++i] = pictureStore[j];
			}
		}
		return res;
	}
	
	/**
	 * The store is opened with create=true, so asking about a missing store creates it empty.
	 * Returns four lines, or null if opening or reading fails.
	 */
	private String[] getStoreInfo(String storeName){
		RecordStore rsInfo = null;
		String[] res = null;
		try {
			rsInfo = RecordStore.openRecordStore(storeName, true, RecordStore.AUTHMODE_PRIVATE, false);
			res = new String[] {
					"Records Number: " + rsInfo.getNumRecords(),
					"Occupied size: " + rsInfo.getSize() + " B",
					"Available size: " + rsInfo.getSizeAvailable() + " B",
					"Last Modified: " + HoneyLocationMIDlet.formatDate(rsInfo.getLastModified())
			};
		} catch (Exception e) {
			errors.append(e.getMessage());
		} finally {
			closeStore(rsInfo);
		}
		return res;
	}
	
	/**
	 * Writes a default only into a slot that reads back as null. The ascending order matters.
	 * saveConfRecord appends when index >= getNextRecordID(), and appended IDs on a fresh store
	 * run 1, 2, 3, ..., so filling slots 1..15 in order makes each record ID equal its slot
	 * number.
	 */
	public final void initDefaults(){
		// first get language
		if (loadConfString(1)==null) {
			saveConfString("eng", 1);
		}

		if (loadConfInt(2)==null) {
			// Slot 2 holds a Font size constant.
			saveConfInt(Font.SIZE_SMALL, 2);
		}
		
		if (loadConfInt(3)==null) {
			saveConfInt(6, 3);
		}
		
		if (loadConfInt(4)==null) {
			saveConfInt(1, 4);
		}

		if (loadConfString(5)==null) {
			saveConfString("km/h", 5);
		}

		if (loadConfString(6)==null) {
			saveConfString("",6);
		}

		if (loadConfString(7)==null) {
			saveConfString("",7);
		}
		
		if (loadConfInt(8)==null) {
			saveConfInt(60,8);
		}
		
		if (loadConfString(9)==null) {
			saveConfString("Y",9); // default 'Y'
		}

		if (loadConfString(10)==null) {
			saveConfString("Y",10); // default 'Y'
		}

		// Slot 11 is the next picture index; savePicture stores the saved index + 1 here.
		if (loadConfInt(11)==null) {
			saveConfInt(0,11);
		}
		
		if (loadConfString(12)==null) {
			saveConfString("",12);
		}

		if (loadConfString(13)==null) {
			saveConfString("",13);
		}

		if (loadConfString(14)==null) {
			saveConfString("",14);
		}
		
		// Slot 15 is the file system root. An empty string means it has not been looked up yet,
		// and ResourceStore.saveFile fills it in.
		if (loadConfString(15)==null) {
			saveConfString("",15);
		}
	}

	// config store read/write operations
	private int saveConfRecord(ByteArrayOutputStream bytes, int index){		
		RecordStore conf = null;
		int res = -1;
		synchronized (confLock) {
			try {
				conf = RecordStore.openRecordStore("HONEY_LOCATION_CONF", true, RecordStore.AUTHMODE_PRIVATE, false);
				final byte[] outRecord = bytes.toByteArray();
				
				if (conf.getNextRecordID()>index) {
					conf.setRecord(index, outRecord, 0, outRecord.length);
				}else{
					res = conf.addRecord(outRecord, 0, outRecord.length);
				}
			} catch (Exception e) {
				errors.append(e.getMessage());
			} finally{
				closeStore(conf);
			}
		}
		return res;
	}
	
	/**
	 * Closes the streams first, then the store. Each failure is logged, and the remaining closes
	 * still run.
	 */
	private void closeReader(RecordStore rs, ByteArrayInputStream bi, DataInputStream in){
		if (in!=null) {
			try {
				in.close();
			} catch (IOException e) {
				errors.append(e.getMessage());
			}
		}
		if (bi!=null) {
			try {
				bi.close();
			} catch (IOException e) {
				errors.append(e.getMessage());
			}
		}
		if (rs!=null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				errors.append(e.getMessage());
			}
		}
	}

	private void closeStore(RecordStore rs){
		if (rs!=null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				errors.append(e.getMessage());
			}
		}
	}
	
	/**
	 * Only the streams are closed; the store argument is not used here.
	 */
	private void closeWriter(RecordStore rs, ByteArrayOutputStream bo, DataOutputStream out){
		if (out!=null) {
			try {
				out.close();
			} catch (IOException e) {
				errors.append(e.getMessage());
			}
		}
		if (bo!=null) {
			try {
				bo.close();
			} catch (IOException e) {
				errors.append(e.getMessage());
			}
		}
	}
	
	
	// return mass LocationSample & index
	public final Object[] loadMassPositions(){
		RecordStore rs = null;
		Vector result = null;
		int index = 0;
		synchronized (dataLock) {
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_MASS_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				ByteArrayInputStream bi = null;
				DataInputStream in = null;
				while(re.hasNextElement()){
					index = re.nextRecordId();
					final byte [] inbuffer = rs.getRecord(index);
					try {
						bi = new ByteArrayInputStream(inbuffer);
						in = new DataInputStream(bi);
						
						final int size = in.readInt();
						result = new Vector(size);
						
						for (int j = 0; j < size; j++) {
							result.addElement(LocationStore.readPosition(index,in));
						}
					} finally{
						closeReader(null, bi, in);
					}
					break;// only load the first batch
				}
			} catch (Exception e) {
				result = null;
				errors.append(e.getMessage());
			} finally{
				closeStore(rs);
			}
		}
		if (result!=null) {
			return new Object[]{result,new Integer(index)};
		}else{
			return null;
		}
	}
	
	/**
	 * Must mirror writePosition field for field: 4+4+8+8+4+4+8 = 40 bytes. The record ID is kept
	 * in status so deletePositions can remove the record later.
	 */
	private static LocationSample readPosition(int index, DataInputStream in) throws IOException {
		final float speed = in.readFloat();
		final float altitude = in.readFloat();
		final double latitude = in.readDouble();
		final double longitude = in.readDouble();
		final float horizontalAccuracy = in.readFloat();
		final float verticalAccuracy = in.readFloat();
		final long timestamp = in.readLong();

		LocationSample ld = new LocationSample();
		ld.setSpeed(speed);
		ld.setAltitude(altitude);
		ld.setLatitude(latitude);
		ld.setLongitude(longitude);
		ld.setHorizontalAccuracy(horizontalAccuracy);
		ld.setVerticalAccuracy(verticalAccuracy);
		ld.setTimestamp(timestamp);
		ld.setStatus(index);
		return ld;
	}
	
	/**
	 * Reads at most count records. On a read error the samples loaded so far are still returned.
	 */
	public final Vector loadPositions(int count){
		RecordStore rs = null;
		final Vector result = new Vector(count);
		int i = 0;
		synchronized (dataLock) {
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				ByteArrayInputStream bi = null;
				DataInputStream in = null;
				while(re.hasNextElement() && i<count){
					final int index = re.nextRecordId(); 
					final byte [] inbuffer = rs.getRecord(index);
					try {
						bi = new ByteArrayInputStream(inbuffer);
						in = new DataInputStream(bi);

						result.addElement(LocationStore.readPosition(index,in));
						i++;
					} finally{
						closeReader(null, bi, in);
					}
				}
			} catch (Exception e) {
				errors.append(e.getMessage());
			} finally{
				closeStore(rs);
			}
		}
		return result;
	}

	public final Vector loadCellPositions(int count){
		RecordStore rs = null;
		// The initial capacity is fixed at 250 whatever count is; the loop still stops at count.
		final Vector result = new Vector(250);
		int i = 0;
		synchronized (dataLock) {
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_CELL_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				ByteArrayInputStream bi = null;
				DataInputStream in = null;
				while(re.hasNextElement() && i<count){
					final int index = re.nextRecordId(); 
					final byte [] inbuffer = rs.getRecord(index);
					try {
						bi = new ByteArrayInputStream(inbuffer);
						in = new DataInputStream(bi);

						result.addElement(LocationStore.readCellPosition(index,in));
						i++;
					} finally{
						closeReader(null, bi, in);
					}
				}
			} catch (Exception e) {
				errors.append(e.getMessage());
			} finally{
				closeStore(rs);
			}
		}
		return result;
	}

	
	/**
	 * Must mirror writeCellPosition. Null fields were written as "", so they read back as empty
	 * strings, not null.
	 */
	private static CellPosition readCellPosition(int index, DataInputStream in) throws IOException{
		final String mcc = in.readUTF();
		final String mnc = in.readUTF();
		final String lac = in.readUTF();
		final String cellID = in.readUTF();
		final long time = in.readLong();
		CellPosition res = new CellPosition();;
		res.setMcc(mcc);
		res.setMnc(mnc);
		res.setLac(lac);
		res.setCid(cellID);
		res.setTimestamp(time);
		res.setRecordId(index);
		return res;
	}

	// returns count of LocationSample(s)
	public final int countPositions(){
		int res = 0;
		RecordStore rs = null;
		synchronized (dataLock) {
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
				res = rs.getNumRecords();
			} catch (Exception e) {
				errors.append(e.getMessage());
			} finally{
				closeStore(rs);
			}
		}
		return res;
	}
	
	/**
	 * Runs only when at least 250 single positions exist. They are packed into one record of 4 +
	 * 250 x 40 = 10004 bytes. loadPositions and deletePositions lock dataLock again, which is
	 * allowed because Java monitors are reentrant.
	 */
	public final int saveMassBatch(int batches){
		int result = -1;
		synchronized (dataLock) {
			final Vector positions = loadPositions(250); // 250 records per batch
			RecordStore rs = null;
			if (positions.size()==250) {
				try {
					rs = RecordStore.openRecordStore("HONEY_LOCATION_MASS_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);

					final ByteArrayOutputStream bo = new ByteArrayOutputStream();
					final DataOutputStream out = new DataOutputStream(bo);
					
					// save size of all data
					out.writeInt(positions.size());
					for (Enumeration iter = positions.elements(); iter.hasMoreElements();) {
						final LocationSample ld = (LocationSample) iter.nextElement();
						writePosition(ld, out);
					}
					final byte[] outRecord = bo.toByteArray();
					closeWriter(null, bo, out);				
					
					// make sure there's enough space
					rs = ensureSpace(outRecord, rs);
					// if there's enough space
					
					if (rs.getSizeAvailable()>(100 + outRecord.length)) {
						result = rs.addRecord(outRecord, 0, outRecord.length);
					}
					// then delete positions
					if (result != -1)
						deletePositions(positions);
				} catch (Exception e) {
					errors.append(e.getMessage());
				}finally {
					closeStore(rs);
				}
			}
		}
		return result;
	}

	/**
	 * Deletes the lowest record ID, one at a time, until free space reaches record length + 100 or
	 * the store is empty. The store is closed and reopened by name after each deletion, so callers
	 * must use the returned handle, never the one passed in. Saving a new record can therefore
	 * drop the oldest saved ones.
	 */
	private RecordStore ensureSpace(final byte[] outRecord, RecordStore rs) throws RecordStoreException {
		RecordStore res = rs;
		try {
			final String name = rs.getName();
			for (int freeSpace = res.getSizeAvailable(); freeSpace < (100 + outRecord.length) && res.getNumRecords()>0; freeSpace = res.getSizeAvailable()) {
				RecordEnumeration ids = res.enumerateRecords(null, null, false);
				int first = -1;
				while(ids.hasNextElement()){
					final int id = ids.nextRecordId();
					if(first==-1 || id<first){
						first = id; // old entry
					}
				}
				deleteRecord(res,first);
				res.closeRecordStore();
				// reopen the store
				res = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, false);
			}
		} catch (RecordStoreNotOpenException e) {
			// the store is returned as it is
		}
		return res;
	}
	
	// save LocationSample(s)
	public final int savePosition(LocationSample ld){
		int result = -1;
		synchronized (dataLock) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
				
				final ByteArrayOutputStream bo = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(bo);
				writePosition(ld, out);
				final byte[] outRecord = bo.toByteArray();
				closeWriter(null, bo, out);				

				// make sure there's enough space
				rs = ensureSpace(outRecord, rs);
				// if there's enough space
				
				if (rs.getSizeAvailable()>(100 + outRecord.length)) {
					result = rs.addRecord(outRecord, 0, outRecord.length);
				}
			} catch (Exception e) {
				errors.append(e.getMessage());
			}finally {
				closeStore(rs);
			}
		}
		return result;
	}

	/**
	 * Writes 40 bytes in the order readPosition expects. Changing it makes records already stored
	 * unreadable.
	 */
	private static void writePosition(LocationSample ld,
			final DataOutputStream out) throws IOException {
		out.writeFloat(ld.getSpeed());
		out.writeFloat(ld.getAltitude());
		out.writeDouble(ld.getLatitude());
		out.writeDouble(ld.getLongitude());
		out.writeFloat(ld.getHorizontalAccuracy());
		out.writeFloat(ld.getVerticalAccuracy());
		out.writeLong(ld.getTimestamp());
	}

	/**
	 * Record layout: int index, UTF extension, UTF root, long time, UTF name ("" for null), then a
	 * cell block, then a position block. A null cell or position ends in an exception, so -1 is
	 * returned and the error logged.
	 */
	public final int savePicture(LocationInfo pi){
		int result = -1;
		// Slot 11 is updated before the record is written, so it advances even when the save
		// fails.
		saveConfInt(pi.getIndex() + 1, 11); // track picture index: the next picture takes the next one

		synchronized (dataLock) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_PICTURES", true, RecordStore.AUTHMODE_PRIVATE, false);
				
				final ByteArrayOutputStream bo = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(bo);
				out.writeInt(pi.getIndex());
				out.writeUTF(pi.getFileExtension());
				out.writeUTF(pi.getFileRoot());
				out.writeLong(pi.getTime());
				if (pi.getName()==null) {
					out.writeUTF("");					
				}else{
					out.writeUTF(pi.getName());
				}
				LocationStore.writeCellPosition(pi.getCell(), out);
				LocationStore.writePosition(pi.getPosition(), out);
				
				final byte[] outRecord = bo.toByteArray();
				closeWriter(null, bo, out);				
				
				// make sure there's enough space
				rs = ensureSpace(outRecord, rs);
				// if there's enough space
				
				if (rs.getSizeAvailable()>(100 + outRecord.length)) {
					result = rs.addRecord(outRecord, 0, outRecord.length);
				}
			} catch (Exception e) {
				errors.append(e.getMessage());
			}finally {
				closeStore(rs);
			}
		}
		return result;
	}

	public final int countPictures(){
		int res = 0;
		RecordStore rs = null;
		synchronized (dataLock) {
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_PICTURES", true, RecordStore.AUTHMODE_PRIVATE, false);
				res = rs.getNumRecords();
			} catch (Exception e) {
				errors.append(e.getMessage());
			} finally{
				closeStore(rs);
			}
		}
		return res;
	}
	
	/**
	 * Returns only the first record in enumeration order, or null if the store is empty or reading
	 * fails. The record ID is kept so deletePicture can remove this picture after use.
	 */
	public final LocationInfo loadPicture(){
		RecordStore rs = null;
		LocationInfo pi = null;
		synchronized (dataLock) {
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_PICTURES", true, RecordStore.AUTHMODE_PRIVATE, false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				ByteArrayInputStream bi = null;
				DataInputStream in = null;
				while(re.hasNextElement()){
					final int index = re.nextRecordId(); 
					final byte [] inbuffer = rs.getRecord(index);
					try {
						bi = new ByteArrayInputStream(inbuffer);
						in = new DataInputStream(bi);

						pi = new LocationInfo();
						// The nested cell and position objects also get this picture record's ID.
						pi.setRecordId(index);
						pi.setIndex(in.readInt());
						pi.setFileExtension(in.readUTF());
						pi.setFileRoot(in.readUTF());
						pi.setTime(in.readLong());
						pi.setName(in.readUTF());
						// read in the order savePicture writes: cell first, then position
						pi.setCell(LocationStore.readCellPosition(index, in));
						pi.setPosition(LocationStore.readPosition(index,in));
					} finally{
						closeReader(null, bi, in);
					}
					break; // take first one only
				}
			} catch (Exception e) {
				errors.append(e.getMessage());
			} finally{
				closeStore(rs);
			}
		}
		return pi;
	}
	
	public final boolean deletePicture(int index){
		boolean result = false;
		synchronized (dataLock) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_PICTURES", true, RecordStore.AUTHMODE_PRIVATE, false);
				result = deleteRecord(rs, index);
			} catch (Exception e) {
				errors.append(e.getMessage());
			}finally {
				closeStore(rs);
			}
		}
		return result;
	}
	
	public final int saveCellPosition(CellPosition cell){
		int result = -1;
		synchronized (dataLock) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_CELL_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
				
				final ByteArrayOutputStream bo = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(bo);
				writeCellPosition(cell, out);
				final byte[] outRecord = bo.toByteArray();
				closeWriter(null, bo, out);				

				// make sure there's enough space
				rs = ensureSpace(outRecord, rs);
				// if there's enough space
				
				if (rs.getSizeAvailable()>(100 + outRecord.length)) {
					result = rs.addRecord(outRecord, 0, outRecord.length);
				}
			} catch (Exception e) {
				errors.append(e.getMessage());
			}finally {
				closeStore(rs);
			}
		}
		return result;
	}

	/**
	 * Nulls are written as "" because writeUTF cannot take null.
	 */
	private static void writeCellPosition(CellPosition cell,
			final DataOutputStream out) throws IOException {
		if (cell.getMcc()==null) {
			out.writeUTF("");
		}else{
			out.writeUTF(cell.getMcc());
		}
		if (cell.getMnc()==null) {
			out.writeUTF("");
		}else{
			out.writeUTF(cell.getMnc());
		}
		if (cell.getLac()==null) {
			out.writeUTF("");
		}else{
			out.writeUTF(cell.getLac());
		}
		if (cell.getCid()==null) {
			out.writeUTF("");
		}else{
			out.writeUTF(cell.getCid());
		}
		out.writeLong(cell.getTimestamp());
	}

	/**
	 * Each sample's status must hold its record ID, as set by readPosition. A status of -1 is
	 * skipped.
	 */
	public final void deletePositions(final Vector positions){
		if (!positions.isEmpty()) {
			synchronized (dataLock) {
				RecordStore rs = null;
				try {
					rs = RecordStore.openRecordStore("HONEY_LOCATION_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
					for (Enumeration iter = positions.elements(); iter.hasMoreElements();) {
						final LocationSample ld = (LocationSample) iter.nextElement();
						deleteRecord(rs, ld.getStatus());
					}
				} catch (Exception e) {
					errors.append(e.getMessage());
				}finally {
					closeStore(rs);
				}
			}			
		}
	}

	public final void deleteCellPositions(final Vector positions){
		if (!positions.isEmpty()) {
			synchronized (dataLock) {
				RecordStore rs = null;
				try {
					rs = RecordStore.openRecordStore("HONEY_LOCATION_CELL_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
					for (Enumeration iter = positions.elements(); iter.hasMoreElements();) {
						final CellPosition cell = (CellPosition) iter.nextElement();
						deleteRecord(rs, cell.getRecordId());
					}
				} catch (Exception e) {
					errors.append(e.getMessage());
				}finally {
					closeStore(rs);
				}
			}
		}
	}

	public final void deleteMassPosition(final Integer index){
		synchronized (dataLock) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("HONEY_LOCATION_MASS_POSITIONS", true, RecordStore.AUTHMODE_PRIVATE, false);
				deleteRecord(rs,index.intValue());
			} catch (Exception e) {
				errors.append(e.getMessage());
			}finally {
				closeStore(rs);
			}
		}
	}
	
	/**
	 * -1 means "no record" and is skipped, returning false. Any other ID that fails is logged, and
	 * false is returned.
	 */
	private boolean deleteRecord(final RecordStore rs, final int recordId) {
		boolean res = false;
		if (recordId!=-1) {
			try {
				rs.deleteRecord(recordId);
				res = true;
			} catch (RecordStoreException e) {
				errors.append(e.getMessage());
			}
		}
		return res;
	}
	
	// main config store write operations
	public final int saveConfString(String data, int index){
		int result = -1;
		ByteArrayOutputStream bs = null;
		DataOutputStream out = null;
		try {
			bs = new ByteArrayOutputStream();
			out = new DataOutputStream(bs);
			out.writeUTF(data);
			result = saveConfRecord(bs, index);
		} catch (IOException e) {
			errors.append(e.getMessage());
		} finally{
			closeWriter(null, bs, out);
		}
		return result;
	}
	
	public final int saveConfInt(int data, int index){
		int result = -1;
		ByteArrayOutputStream bs = null;
		DataOutputStream out = null;
		try {
			bs = new ByteArrayOutputStream();
			out = new DataOutputStream(bs);
			out.writeInt(data);
			result = saveConfRecord(bs, index);
		} catch (IOException e) {
			errors.append(e.getMessage());
		} finally{
			closeWriter(null, bs, out);
		}
		return result;
	}
	
	// main config store read operations
	public final String loadConfString(int index){
		String result = null;
		RecordStore conf = null;

		ByteArrayInputStream bi = null;
		DataInputStream in = null;
		
		synchronized (confLock) {
			try {
				conf = RecordStore.openRecordStore("HONEY_LOCATION_CONF", true, RecordStore.AUTHMODE_PRIVATE, false);
				if (conf.getNextRecordID()>index) {
					final byte [] inbuffer = conf.getRecord(index);
					if (inbuffer!=null) {
						bi = new ByteArrayInputStream(inbuffer);
						in = new DataInputStream(bi);
						final StringBuffer res = new StringBuffer();
						while(in.available() > 0){
						   final String data = in.readUTF();
						   res.append(data);
						}
						result = res.toString();
					}
				}
			} catch (Exception e) {
				errors.append(e.getMessage());
			} finally {
				closeReader(conf, bi, in);
			}
		}
		return result;
	}
	
	/**
	 * Expects a record written by saveConfInt (4 bytes). Returns null for an unset slot or on
	 * error.
	 */
	public final Integer loadConfInt(int index){
		Integer result = null;
		RecordStore conf = null;

		ByteArrayInputStream bi = null;
		DataInputStream in = null;
		synchronized (confLock) {
			try {
				conf = RecordStore.openRecordStore("HONEY_LOCATION_CONF", true, RecordStore.AUTHMODE_PRIVATE, false);
				if (conf.getNextRecordID()>index) {
					final byte [] inbuffer = conf.getRecord(index);
					if (inbuffer!=null) {
						bi = new ByteArrayInputStream(inbuffer);
						in = new DataInputStream(bi);
						final int data = in.readInt();
						result = new Integer(data);
					}
				}
			} catch (Exception e) {
				errors.append(e.getMessage());
			} finally {
				closeReader(conf, bi, in);
			}
		}
		return result;
	}

	// return all errors since last read of errors
	public final String drainErrors() {
		final String result = errors.toString();
		errors = new StringBuffer();
		return result;
	}
}
