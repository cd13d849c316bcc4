/*
 * Reads or writes one record store that holds a single record. open with mode 1 loads the record
 * and reads from it; any other mode (the callers use 6) collects what is written and close stores
 * it as the record. Values are kept as DataOutputStream writes them (big-endian); a string from
 * writeString is a boolean that tells whether it is present, followed by its UTF form.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DataStream {
	/**
	 * The mode the stream was opened with.
	 */
	public int mode;
	/**
	 * The record read by open, or the bytes written by close.
	 */
	public byte[] buffer;
	private String storeName;
	private DataInputStream input;
	private ByteArrayOutputStream bytes;
	private DataOutputStream output;

	/**
	 * Returns false when the store is missing or empty, or cannot be read.
	 */
	public boolean open(String store, int mode) {
		storeName = store;
		this.mode = mode;
		buffer = null;
		input = null;
		output = null;
		if (mode != 1) {
			bytes = new ByteArrayOutputStream();
			output = new DataOutputStream(bytes);
			return true;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			if (rs.getNumRecords() > 0) {
				buffer = rs.getRecord(1);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			return false;
		}
		if (buffer == null) {
			return false;
		}
		input = new DataInputStream(new ByteArrayInputStream(buffer));
		return true;
	}

	/**
	 * After writing, stores the bytes as record 1 of the store, creating it if needed.
	 */
	public void close() {
		if (output != null) {
			buffer = bytes.toByteArray();
			try {
				RecordStore rs = RecordStore.openRecordStore(storeName, true);
				if (rs.getNumRecords() == 0) {
					rs.addRecord(buffer, 0, buffer.length);
				} else {
					rs.setRecord(1, buffer, 0, buffer.length);
				}
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		input = null;
		output = null;
		bytes = null;
	}

	public static void delete(String store) {
		try {
			RecordStore.deleteRecordStore(store);
		} catch (RecordStoreException e) {
		}
	}

	public int readInt() throws IOException {
		return input.readInt();
	}

	public short readShort() throws IOException {
		return input.readShort();
	}

	public byte readByte() throws IOException {
		return input.readByte();
	}

	public boolean readBoolean() throws IOException {
		return input.readBoolean();
	}

	public long readLong() throws IOException {
		return input.readLong();
	}

	public String readUTF() throws IOException {
		return input.readUTF();
	}

	public void readBytes(byte[] b) throws IOException {
		input.readFully(b);
	}

	public String readString() throws IOException {
		if (input.readBoolean()) {
			return input.readUTF();
		}
		return null;
	}

	public void writeInt(int v) throws IOException {
		output.writeInt(v);
	}

	public void writeShort(int v) throws IOException {
		output.writeShort(v);
	}

	public void writeByte(int v) throws IOException {
		output.writeByte(v);
	}

	public void writeBoolean(boolean v) throws IOException {
		output.writeBoolean(v);
	}

	public void writeLong(long v) throws IOException {
		output.writeLong(v);
	}

	public void writeUTF(String s) throws IOException {
		output.writeUTF(s);
	}

	public void writeBytes(byte[] b) throws IOException {
		output.write(b);
	}

	public void writeString(String s) throws IOException {
		output.writeBoolean(s != null);
		if (s != null) {
			output.writeUTF(s);
		}
	}
}
