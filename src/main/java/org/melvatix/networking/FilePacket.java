/*
 * Defines the file protocol's packet types and reads and writes fixed-offset fields in the data
 * array inherited from Packet. The type constructor sizes data to exactly the fields that type
 * uses. Each getter and setter checks that data reaches the field, otherwise returning a default
 * or doing nothing. A FILE packet grows through setFile, which appends the filename and file bytes
 * after its 16 header bytes. toString formats the fields each type carries.
 */
package org.melvatix.networking;

public class FilePacket extends Packet {
	public static final byte SEND_FILES = 0;
	public static final byte FILE = 1;
	public static final byte RECV_FILE = 2;
	public static final byte RESEND_FILE = 3;
	public static final byte RECV_BLOCK = 4;
	public static final byte RESEND_BLOCK = 5;
	public static final byte ERROR = 6;
	
	/**
	 * SEND_FILES and ERROR packets begin their own fields at offset 0, where FILE_ID sits in other
	 * types.
	 */
	private static final int FILES = 0;
	private static final int ERROR_MSG = 0;
	
	/**
	 * The offsets chain field widths: file ID at 0 (2 bytes), size at 2 (4), block number at 6
	 * (2), block count at 8 (2), data length at 10 (4), name length at 14 (2), and the name at 16.
	 */
	private static final int FILE_ID = 0;
	private static final int SIZE = FILE_ID + 2;
	private static final int BLOCK_NUM = SIZE + 4;
	private static final int BLOCKS = BLOCK_NUM + 2;
	private static final int DATA_LENGTH = BLOCKS + 2;
	private static final int FILENAME_CHARS = DATA_LENGTH + 4;
	private static final int FILENAME = FILENAME_CHARS + 2;
	
	/**
	 * The file bytes themselves start after the name, at FILENAME plus the name length, as
	 * getFileData computes.
	 */
	private static final int DATA = FILENAME;
	
	public FilePacket(byte type) {
		super(type);
		
		switch (type) {
		case SEND_FILES:
			// Six bytes: the file count at 0–1 and the size at 2–5, sharing SIZE's offset.
			data = new byte[BLOCK_NUM];
			break;
			
		case FILE:
			data = new byte[FILENAME];
			break;
			
		case RECV_FILE:
		case RESEND_FILE:
			// Only the 2-byte file ID, so getSize and the block getters return 0 on these packets.
			data = new byte[SIZE];
			break;
			
		case RECV_BLOCK:
		case RESEND_BLOCK:
			// Ten bytes reach through the block count; data length and filename are absent.
			data = new byte[DATA_LENGTH];
			break;
			
		case ERROR:
			// An ERROR packet starts empty; setUpdateError appends the message, so it begins at
			// offset 0.
			data = new byte[0];
			break;
			
		default:
			data = new byte[0];
			System.out.println("WARNING: unknown type: " + type);
		}
	}
	
	public FilePacket(byte[] raw) {
		super(raw);
	}
	
	public String toString() {
		String str = "[" + type + "]: ";
		
		switch (type) {
		case SEND_FILES:
			str += getFiles() + " " + getSize();
			break;
			
		case FILE:
			str += getFileID() + " " + getSize() + " " + getBlockNumber() + " " + getBlocks() + " " + getDataLength() + " " + getFilenameChars() + " " + getFilename();
			break;
			
		case RECV_FILE:
		case RESEND_FILE:
			str += getFileID();
			break;
			
		case RECV_BLOCK:
		case RESEND_BLOCK:
			str += getFileID() + " " + getBlockNumber() + " " + getBlocks();
			break;
			
		case ERROR:
			str += "'" + getString(ERROR_MSG) + "'";
			break;
		}
		
		return str;
	}
		
	private String getString(int startPos) {
		return getString(startPos, data.length - startPos);
	}
	
	private String getString(int startPos, int length) {
		String str = "";
		
		// The length is clipped to the array. Example: with 20 bytes, start 16 and length 10, the
		// end 26 drops to 20, giving 4 bytes. trim() then removes leading and trailing characters
		// at or below space, such as zero padding.
		if (data.length > startPos && length > 0) {
			int endPos = startPos + length;
			if (endPos > data.length) endPos = data.length;
		
			byte[] rawString = new byte[endPos - startPos];
			System.arraycopy(data, startPos, rawString, 0, rawString.length);
			str = new String(rawString);
		}
		return str.trim();
	}
	
	public void setString(String str) {
		// The bytes go after whatever data already holds, not at a fixed offset, in the platform
		// default charset.
		byte[] rawString = str.getBytes();
		
		byte[] newData = new byte[data.length + rawString.length];
		System.arraycopy(data, 0, newData, 0, data.length);
		System.arraycopy(rawString, 0, newData, data.length, rawString.length);
		data = newData;
	}
	

	/**
	 * Reads from ERROR_MSG to the end, whatever setUpdateError appended.
	 */
	public String getUpdateError() {
		return getString(ERROR_MSG);
	}

	public void setUpdateError(String errmsg) {
		setString(errmsg);
	}

	public int getFiles() {
		int files = 0;
		if (data.length > FILES) {
			files = NetUtil.bytes2short(data, FILES);
		}
		return files;
	}

	public void setFiles(int files) {
		if (data.length > FILES) {
			NetUtil.short2bytes(data, FILES, (short) files);
		}
	}
	
	public int getSize() {
		int size = 0;
		if (data.length > SIZE) {
			size = NetUtil.bytes2int(data, SIZE);
		}
		return size;
	}
	
	public void setSize(int size) {
		if (data.length > SIZE) {
			NetUtil.int2bytes(data, SIZE, size);
		}
	}
	
	public short getFileID() {
		// -1 marks a packet with no room for an ID, since 0 is a valid ID.
		short fileID = -1;
		if (data.length > FILE_ID) {
			fileID = NetUtil.bytes2short(data, FILE_ID);
		}
		return fileID;
	}
	
	public void setFileID(short fileID) {
		if (data.length > FILE_ID) {
			NetUtil.short2bytes(data, FILE_ID, fileID);
		}
	}
	
	public int getBlockNumber() {
		int blockNum = 0;
		if (data.length > BLOCK_NUM) {
			blockNum = NetUtil.bytes2short(data, BLOCK_NUM);
		}
		return blockNum;
	}
	
	public void setBlockNumber(int num) {
		if (data.length > BLOCK_NUM) {
			NetUtil.short2bytes(data, BLOCK_NUM, (short) num);
		}
	}
	
	public int getBlocks() {
		int blocks = 0;
		if (data.length > BLOCKS) {
			blocks = NetUtil.bytes2short(data, BLOCKS);
		}
		return blocks;
	}
	
	public void setBlocks(int blocks) {
		if (data.length > BLOCKS) {
			NetUtil.short2bytes(data, BLOCKS, (short) blocks);
		}
	}
	
	public int getDataLength() {
		int dataLength = 0;
		if (data.length > DATA_LENGTH) {
			dataLength = NetUtil.bytes2int(data, DATA_LENGTH);
		}
		return dataLength;
	}
	
	public int getFilenameChars() {
		int filenameChars = 0;
		if (data.length > FILENAME_CHARS) {
			filenameChars = NetUtil.bytes2short(data, FILENAME_CHARS);
		}
		// A short with its high bit set reads as negative; clamping to 0 keeps the data offset
		// from falling below FILENAME.
		if (filenameChars < 0) filenameChars = 0;
		return filenameChars;
	}
	
	public String getFilename() {
		String filename = "";
		if (data.length > FILENAME) {
			filename = getString(FILENAME, getFilenameChars());
		}
		return filename;
	}
	
	/**
	 * This expects a FILE packet still at its 16-byte size, since the name and data are appended
	 * after the current end. With an empty name, only the first four fields are set, and the
	 * length fields and payload are left unwritten.
	 */
	public void setFile(short fileID, int size, int blockNumber, int blocks, String filename, byte[] fileData) {
		setFileID(fileID);
		setSize(size);
		setBlockNumber(blockNumber);
		setBlocks(blocks);
		
		byte[] rawFilename = filename.getBytes();
		if (rawFilename.length > 0) {
			NetUtil.int2bytes(data, DATA_LENGTH, fileData.length);
			// The stored name length is its byte count in the default charset, which is what
			// getFilename and getFileData later skip.
			NetUtil.short2bytes(data, FILENAME_CHARS, (short) rawFilename.length);			
			
			byte[] newData = new byte[data.length + rawFilename.length + fileData.length];
			
			int offset = 0;
			System.arraycopy(data, 0, newData, offset, data.length);
			offset += data.length;
			System.arraycopy(rawFilename, 0, newData, offset, rawFilename.length);
			offset += rawFilename.length;
			System.arraycopy(fileData, 0, newData, offset, fileData.length);
			
			data = newData;
		}
	}
	
	public byte[] getFileData() {
		// Example: with an 8-byte name the data starts at 24. If DATA_LENGTH says 1000 but data
		// holds 500 bytes, 500 < 1024 clips the size to 476.
		int offset = FILENAME + getFilenameChars();
		byte[] fileData = new byte[0];
		
		int size = NetUtil.bytes2int(data, DATA_LENGTH);
			
		if (size > 0 && offset < data.length) {
			if (data.length < offset + size) size = data.length - offset;
			
			fileData = new byte[size];
			System.arraycopy(data, offset, fileData, 0, fileData.length);
		}
		
		return fileData;
	}
	
}
