package com.evtera;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Stores spooled messages in three files under one base path: .msg holds message bytes, .map holds
 * a header and one fixed-size entry per slot, and .hsn holds the hsn table. A map entry whose
 * seqNum is 0 is a hole whose bytes can be reused.
 */
class TipcGmdFileRepository extends TipcGmdMemoryRepository
	implements TipcGmdRepository, TipcDataOutput, TipcDataInput {

	private String spoolName;
	private File mapFile;
	private File hsnFile;
	private File msgFile;

	private TipcBufferedRaf mapRaf;
	private TipcBufferedRaf hsnRaf;
	private TipcBufferedRaf msgRaf;

	private MapFileData mapData;

	public TipcGmdFileRepository(String spoolName, String spoolBasePath)
			throws TipcException {
		String fileBase;

		this.spoolName = spoolName;
		this.mapData = new MapFileData();

		fileBase = spoolBasePath(spoolName, spoolBasePath, true);

		log("GMD fileBase = " + fileBase);

		this.msgFile = new File(fileBase + ".msg");
		this.mapFile = new File(fileBase + ".map");
		this.hsnFile = new File(fileBase + ".hsn");
	}

	@Override
	public TipcGmdItem add(TipcMsg msg, double timeout)
		throws TipcException {
		// Stays -1 unless a reusable hole is found; when one is found, i is left at that hole's
		// index.
		long position = -1L;// Uninitialized indicator
		int i;
		TipcMsgImpl msgImpl = (TipcMsgImpl)msg;

		try {
			// The in-memory add runs first, so a duplicate sequence number throws before any file
			// is touched.
			TipcGmdItem gmdItem = super.add(msg, timeout);
			int numBytesToWrite = msg.getPacketSize();
			log("packet size during add=" + numBytesToWrite);
    
			for (i = 0; i < mapData.numEntries; i++) {
				if (mapData.mapFileItemArray[i].seqNum == 0) {
					log("add: found hole, size=" + mapData.mapFileItemArray[i].size);
					// First fit: the first hole large enough is reused, and it keeps its old
					// position and size.
					if (mapData.mapFileItemArray[i].size >= numBytesToWrite) {
						/* Found a hole big enough to hold the new item */
						position = mapData.mapFileItemArray[i].position;
						break;
					}
				}
			}

			mapData.nextOutboundSeqNum =
				advanceSeqNum(mapData.nextOutboundSeqNum);

			/* Mark map file as in use */
			mapData.inUse = true;

			if (position == -1L) {
				/*
				 * Didn't find hole large enough, so add new map entry AFTER last
				 * entry
				 */
				log("add: didn't find big enough hole, adding entry after last in map file");
				if (mapData.numEntries == 0) {
					position = 0;
				} else {
					MapFileItem lastEntry =
						mapData.mapFileItemArray[mapData.numEntries - 1];
					// A new slot starts where the last one ends, for example position 100 with
					// size 50 gives 150.
					position = lastEntry.position + lastEntry.size;
				}
				MapFileItem newItem =
					new MapFileItem(gmdItem.seqNum, gmdItem.ackTime,
						gmdItem.sendWallTime, msgImpl
							.getDeliveryTimeout(), position,
						numBytesToWrite);
				mapData.addItem(newItem);
          

				/* Adding a NEW item as opposed to updating existing items. */
				/* This add operation needs to be flushed asap. */
				flushMapEntry(mapData.numEntries - 1);
			} else {
				MapFileItem hole = mapData.mapFileItemArray[i];
				hole.seqNum = gmdItem.seqNum;
				hole.ackTime = gmdItem.ackTime;
				hole.sendWallTime = gmdItem.sendWallTime;
				hole.deliveryTimeout = msgImpl.getDeliveryTimeout();
				flushMapEntry(i);
			}
 
			/* Write out message */
			log("add: seeking in msg file to pos " + position);
			// The msgRaf write methods of this class receive the bytes that writeTo produces.
			msgRaf.seek(position);
			msgImpl.writeTo(this);

			msgRaf.flush();

			/* Mark map file as no longer in use */
			mapData.inUse = false;
			writeMapHeader(true);
			log("added msg " + msg.getSeqNum() + " to spool area");

			return gmdItem;
		} catch (IOException e) {
			throw new TipcIOException(e.getMessage());
		}
	}

	@Override
	public void close() {
		try {
			super.close();
			this.msgFile = null;
			this.mapFile = null;
			this.hsnFile = null;
			if (this.msgRaf != null) {
				this.msgRaf.close();
				this.msgRaf = null;
			}
			if (this.mapRaf != null) {
				this.mapRaf.close();
				this.mapRaf = null;
			}
			if (this.hsnRaf != null) {
				this.hsnRaf.close();
				this.hsnRaf = null;
			}
		} catch (IOException e) {
			// Ignore.
		}
	}

	/**
	 * Builds the base path of the spool files, creating the directories for
	 * the repository if requested and they do not already exist.
	 * 
	 * @param spoolName
	 *                the name of the spool.
	 * @param spoolBasePath
	 *                location of the spool directory.
	 * @param createFlag
	 *                true if the method is intended to create new directories.
	 * @return the base path of the spool files, without extension.
	 * @throws TipcException
	 */
	private static String spoolBasePath(String spoolName, String spoolBasePath,
			boolean createFlag) throws TipcException {
		String gmdPathName = spoolBasePath + File.separator + "gmd";
		String subDirName = spoolName;
		String hashed;

		// Only one leading slash is stripped. The name that gets hashed below keeps it.
		if (subDirName.startsWith("/"))
			subDirName = subDirName.substring(1);

		// A name without "/" is used directly as the directory and file name, so "abc" gives
		// base/gmd/abc/abc. A name with "/" is mapped to eight hex digits instead.
		if (subDirName.indexOf("/") == -1) {
			subDirName = subDirName.trim();
			hashed = subDirName;
		} else {
			hashed = hashSpoolName(gmdPathName, spoolName, createFlag);
		}

		String spoolPathName = gmdPathName + File.separator + hashed;
		if (createFlag) {
			new File(spoolPathName).mkdirs();
		}

		return spoolPathName + File.separator + hashed;
	}

	/**
	 * Returns the next outbound sequence number stored in the map file.
	 * 
	 * @return integer representing the next outbound sequence number.
	 * 
	 * @exception TipcException
	 *                if the method fails to retrieve the data.
	 */
	@Override
	public int getNextOutboundSeqNum() throws TipcException {
		return this.mapData.nextOutboundSeqNum;
	}

	/**
	 * Maps a spool name to an eight-digit hex name and records the owner in a .nam file in the gmd
	 * directory. With createFlag false, nothing is written.
	 */
	private static String hashSpoolName(String pathName, String spoolName,
			boolean createFlag) throws TipcException {
		int cumulativeVal = 0;
		char[] nameArray = spoolName.toCharArray();
		char[] line = new char[1024];

		int i;
		try {
			String valAsString;
			File nameFile;
			// On a collision with another name, the loop continues from the current cumulativeVal,
			// which yields a new candidate until a free or matching .nam file is found.
			while (true) {
				/* Compute a cumulative value for the string */
				for (i = 0; i < nameArray.length; i++) {
					// getNumericValue gives 10 to 35 for letters and -1 for characters with no
					// value, and the int silently overflows. For example, "a/b" gives 10, then
					// 269, then 7274, which is "00001c6a".
					cumulativeVal = cumulativeVal * 27
							+ Character.getNumericValue(nameArray[i]);
				}

				/* Convert cumulative value into 8 character hex string */
				valAsString = Integer.toHexString(cumulativeVal);
				int nameLen = valAsString.length();
				for (i = nameLen; i < 8; i++) {
					valAsString = "0" + valAsString;
				}

				/*
				 * A name file records which spool name owns a hash value; on a
				 * collision the value keeps being extended.
				 */
				nameFile = new File(pathName, valAsString + ".nam");
				if (!nameFile.exists()) {
					break;
				}
				DataInputStream f =
					new DataInputStream(new FileInputStream(nameFile));
				String nameOfDir = f.readUTF();
				f.close();
				if (nameOfDir.equals(spoolName)) {
					return valAsString;
				}
			}

			if (!createFlag) {
				return valAsString;
			}

			new File(pathName).mkdirs();
			DataOutputStream f =
				new DataOutputStream(new FileOutputStream(nameFile
					.getAbsolutePath()));
			f.writeUTF(spoolName);
			f.close();
			return valAsString;
		} catch (IOException ex) {
			throw new TipcIOException(ex.getMessage());
		}
	}

	public void init() throws TipcException {
		/* Files must be either there or not there */
		if (!(msgFile.exists() && mapFile.exists() && hsnFile
				.exists() || (!msgFile.exists() && !mapFile
			.exists() && !hsnFile.exists()))) {
			throw new TipcException("Missing GMD files");
		}

		// Existing files are read back, otherwise empty files are created.
		boolean needToCreateFile = !msgFile.exists();

		try {
			msgRaf = new TipcBufferedRaf(msgFile, "rw");
			mapRaf = new TipcBufferedRaf(mapFile, "rw");
			hsnRaf = new TipcBufferedRaf(hsnFile, "rw");

			if (!needToCreateFile) {
				/* Read in map header */
				mapRaf.seek(0);
				// The header is 9 bytes: a boolean inUse, the entry count, and the next outbound
				// sequence number.
				mapData.inUse = mapRaf.readBoolean();
				int n = mapRaf.readInt();
				mapData.nextOutboundSeqNum = mapRaf.readInt();

				log("inUse = " + mapData.inUse);
				log("numEntries = " + n);

				if (mapData.inUse)
					throw new TipcException("corrupted GMD area--still in use");

				/* For each File Map Item Array that was there */
				for (int i = 0; i < n; i++) {

					/* Read file map item */
					int seqNum = mapRaf.readInt();
					long ackTime = mapRaf.readLong();
					double sendWallTime = mapRaf.readDouble();
					double deliveryTimeout = mapRaf.readDouble();
					long position = mapRaf.readLong();
					int size = mapRaf.readInt();

					log("found map entry with seqNum=" + seqNum);

					MapFileItem item =
						new MapFileItem(seqNum, ackTime, sendWallTime, deliveryTimeout,
								position, size);
					mapData.addItem(item);
					// Holes stay in the map so their space can be reused, but they are not loaded
					// into memory.
					if (seqNum != 0) {
						/*
						 * Re-create TipcGmdItem hashtable entries for the real map
						 * items
						 */
						msgRaf.seek(item.position);

						TipcMsgImpl msg = new TipcMsgImpl();
						log("reading from position: " + item.position);
						msg.readFrom(this, TipcDefs.INT_BIG_ENDIAN, TipcDefs.REAL_IEEE, TipcDefs.CHAR_US_ASCII);
						// super.add computes a fresh ackTime, so the stored times are copied back
						// over it.
						TipcGmdItem gmdItem = super.add(msg, item.deliveryTimeout);
						gmdItem.ackTime = item.ackTime;
						log("time now=" + System.currentTimeMillis()
								+ " ackTime=" + gmdItem.ackTime);

						gmdItem.sendWallTime = item.sendWallTime;
						super.updateNextAckTime(gmdItem.ackTime);
					}
				}

				Tut.affirm(this.mapData.numEntries == n);

				/* Re-create the hashtable for the hsn table */
				n = hsnRaf.readInt();
				log("num of items in hsn file = " + n);
				for (int i = 0; i < n; i++) {
					String key = hsnRaf.readUTF();
					int value = hsnRaf.readInt();
					super.hsnTable.put(key, new Integer(value));
				}

			} else {
				log("Creating GMD files");

				writeMapFile();
				writeHsn();
			}
		} catch (Exception ex) {
			log("Got exception = " + ex);
			// The files opened so far are closed, also so that they can be deleted.
			for (TipcBufferedRaf raf : new TipcBufferedRaf[] {msgRaf, mapRaf, hsnRaf})
				try {
					if (raf != null)
						raf.close();
				} catch (IOException e) {
				}
			// Only files created by this call are deleted, so that the next init sees none of them
			// instead of a partial set.
			if (needToCreateFile) {
				mapFile.delete();
				msgFile.delete();
				hsnFile.delete();
			}
			if (ex instanceof IOException)
				throw new TipcIOException(ex.getMessage());
			else
				throw new TipcException(ex.getMessage());
		}
	}

	/* Logging is disabled. */
	private void log(String str) {
	}

	@Override
	public void readFully(byte[] b, int startingOffset, int length)
			throws TipcException {
		try {
			// Used by readFrom during init to read a message from the current msgRaf position.
			msgRaf.read(b, startingOffset, length);
		} catch (IOException ex) {
			throw new TipcIOException(ex.getMessage());
		}
	}

	@Override
	public TipcGmdItem remove(int seqNum) throws TipcException {
		// The item leaves memory before the map is searched. If no entry matches, this throws
		// after the memory removal.
		TipcGmdItem gmdItem = super.remove(seqNum);

		/* Now remove it from the map file array */
		try {
			for (int i = 0; i < mapData.numEntries; i++) {
				if (mapData.mapFileItemArray[i].seqNum == seqNum) {
					mapData.mapFileItemArray[i].seqNum = 0;

					/* Remove hole(s) at end of map file */
					int index = mapData.numEntries - 1;
					// Trailing holes are dropped so that the map always ends with a live entry or
					// is empty.
					while (index >= 0
							&& mapData.mapFileItemArray[index].seqNum == 0) {
						log("During remove:removed hole at end");
						mapData.removeItemAt(index);
						index--;
					}

					log("removed msg " + seqNum + " from spool area");

					/*
					 * If the removed entry was trimmed from the end of the map,
					 * only the header needs to be written.
					 */
					if (i > index) {
						// Example: with entries [5, 0, 7], removing 7 trims both the 7 and the
						// hole, so the header alone records the shorter map.
						writeMapHeader(true);
					} else {
						flushMapEntry(i);
					}

					return gmdItem;
				}
			}
		} catch (IOException ex) {
			throw new TipcIOException(ex.getMessage());
		}

		throw new TipcException("corrupted GMD area");
	}

	public static void removeFiles(String spoolName, String spoolBasePath)
			throws TipcException {
		// createFlag is false, so no directory or .nam file is created just to find the names.
		String fileBase = spoolBasePath(spoolName, spoolBasePath, false);
		File msgFile = new File(fileBase + ".msg");
		File mapFile = new File(fileBase + ".map");
		File hsnFile = new File(fileBase + ".hsn");

		if (mapFile.exists() && !mapFile.delete()) {
			throw new TipcException("Could not remove GMD map file");
		}

		if (msgFile.exists() && !msgFile.delete()) {
			throw new TipcException("Could not remove GMD msg file");
		}

		if (hsnFile.exists() && !hsnFile.delete()) {
			throw new TipcException("Could not remove GMD hsn file");
		}
	}

	/* Writes the hsn hashtable to the hsn file */
	private void writeHsn() throws IOException {
		// The whole table is rewritten from offset 0 without truncation. Leftover bytes past the
		// new end are ignored because readers stop after the count.
		hsnRaf.seek(0);

		int n = super.hsnTable.size();
		hsnRaf.writeInt(n);

		if (n > 0) {
			Enumeration kEnum = super.hsnTable.keys();
			while (kEnum.hasMoreElements()) {
				String key = (String)kEnum.nextElement();
				Integer value = (Integer)super.hsnTable.get(key);

				hsnRaf.writeUTF(key);
				hsnRaf.writeInt(value);
			}
		}

		hsnRaf.flush();
	}

	private void writeMapFile() throws IOException {
		// Entries follow the header in order, in the same 40-byte layout used by writeMapItem.
		writeMapHeader(false);

		for (int i = 0; i < mapData.numEntries; i++) {
			MapFileItem mapFileItem = mapData.mapFileItemArray[i];
			mapRaf.writeInt(mapFileItem.seqNum);
			mapRaf.writeLong(mapFileItem.ackTime);
			mapRaf.writeDouble(mapFileItem.sendWallTime);
			mapRaf.writeDouble(mapFileItem.deliveryTimeout);
			mapRaf.writeLong(mapFileItem.position);
			mapRaf.writeInt(mapFileItem.size);
		}

		mapRaf.flush();
	}

	private void writeMapItem(int index, boolean doFlush) throws IOException {
		// 9-byte header, then 40 bytes per entry (int, long, double, double, long, int). Entry 2
		// starts at 9 + 2 * 40 = 89.
		int offsetToSeekTo = 9 + (index * 40);// Skip over header

		mapRaf.seek(offsetToSeekTo);

		MapFileItem mapFileItem = mapData.mapFileItemArray[index];
		mapRaf.writeInt(mapFileItem.seqNum);
		mapRaf.writeLong(mapFileItem.ackTime);
		mapRaf.writeDouble(mapFileItem.sendWallTime);
		mapRaf.writeDouble(mapFileItem.deliveryTimeout);
		mapRaf.writeLong(mapFileItem.position);
		mapRaf.writeInt(mapFileItem.size);

		if (doFlush)
			mapRaf.flush();
	}

	private void writeMapHeader(boolean doFlush) throws IOException {
		mapRaf.seek(0);
		mapRaf.writeBoolean(mapData.inUse);
		mapRaf.writeInt(mapData.numEntries);
		mapRaf.writeInt(mapData.nextOutboundSeqNum);

		if (doFlush)
			mapRaf.flush();
	}

	/*
	 * Writes the map header and the given map entry, flushing both.
	 */

	private void flushMapEntry(int index) throws IOException {
		// The header is written first so that its entry count already covers an entry appended at
		// the end.
		writeMapHeader(true);
		writeMapItem(index, true);
	}

	/**
	 * Determines whether the spool files already exist on disk.
	 * 
	 * @return true if the spool already exists
	 * @throws TipcException
	 */
	public static boolean spoolExists(String spoolName, String spoolBasePath)
			throws TipcException {
		String fileBase = spoolBasePath(spoolName, spoolBasePath, false);
		File msgFile = new File(fileBase + ".msg");
		File mapFile = new File(fileBase + ".map");

		// The hsn file is not checked here, while init needs all three files.
		return mapFile.exists() && msgFile.exists();
	}

	@Override
	public void updateHsn(String hsnKey, int value) throws TipcException {
		super.updateHsn(hsnKey, value);

		try {
			// The full table is rewritten on every update.
			writeHsn();
		} catch (IOException ex) {
			throw new TipcIOException(ex.getMessage());
		}
	}

	@Override
	public void write(byte[] b) throws TipcException {
		try {
			msgRaf.write(b);
		} catch (IOException ex) {
			throw new TipcIOException(ex.getMessage());
		}
	}

	@Override
	public void write(byte[] b, int startingOffset, int length)
			throws TipcException {
		try {
			msgRaf.write(b, startingOffset, length);
		} catch (IOException ex) {
			throw new TipcIOException(ex.getMessage());
		}
	}
}
