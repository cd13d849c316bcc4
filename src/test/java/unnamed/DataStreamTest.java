/*
 * Checks DataStream against the emulator's record stores. Values written to a store read back with
 * the same order and type, and a deleted store no longer opens.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataStreamTest {
	@BeforeClass
	public static void startRecordStores() {
		// Record stores need the emulator running before any test opens one.
		Emulator.start();
	}

	@Test
	public void whatIsWrittenReadsBackTheSame() throws Exception {
		// Deleting first makes the write start from an empty store even after an earlier run.
		DataStream.delete("test0");
		DataStream out = new DataStream();
		out.open("test0", 6);
		out.writeInt(-70000);
		out.writeShort(-2);
		out.writeByte(200);
		out.writeBoolean(true);
		out.writeLong(1L << 40);
		out.writeUTF("主角");
		out.writeBytes(new byte[] { 1, 2, 3 });
		// A null string reads back as null and leaves the next string intact.
		out.writeString(null);
		out.writeString("tag");
		out.close();

		DataStream in = new DataStream();
		assertTrue(in.open("test0", 1));
		assertEquals(-70000, in.readInt());
		assertEquals(-2, in.readShort());
		// 200 reads back as the signed byte -56.
		assertEquals((byte) 200, in.readByte());
		assertTrue(in.readBoolean());
		assertEquals(1L << 40, in.readLong());
		assertEquals("主角", in.readUTF());
		byte[] bytes = new byte[3];
		in.readBytes(bytes);
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes);
		assertNull(in.readString());
		assertEquals("tag", in.readString());
		in.close();
	}

	@Test
	public void aMissingOrDeletedStoreDoesNotOpen() {
		DataStream out = new DataStream();
		out.open("test1", 6);
		out.close();
		DataStream.delete("test1");
		// Opening the deleted store for reading returns false instead of throwing.
		assertFalse(new DataStream().open("test1", 1));
	}
}
