/*
 * Holds a one-byte type and a payload. toByteArray puts the type first, and the byte[] constructor
 * parses that layout back.
 */
package org.melvatix.networking;

public class Packet {

	protected byte type = 0;
	protected byte[] data = null;

	public Packet(byte type) {
		this.type = type;
		this.data = new byte[0];
	}

	/**
	 * Needs at least one byte, because an empty array throws ArrayIndexOutOfBoundsException.
	 */
	public Packet(byte[] bytes) {
		this.type = bytes[0];
		this.data = new byte[bytes.length - 1];
		System.arraycopy(bytes, 1, this.data, 0, this.data.length);
	}

	public Packet(byte type, byte[] data) {
		this.type = type;
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

	public byte[] toByteArray() {
		byte[] bytes = new byte[data.length + 1];
		bytes[0] = type;
		System.arraycopy(data, 0, bytes, 1, data.length);
		return bytes;
	}

	public String toString() {
		return "[" + type + "]: " + new String(data);
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * Returns and stores the array itself, unlike the constructors, which copy.
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
}
