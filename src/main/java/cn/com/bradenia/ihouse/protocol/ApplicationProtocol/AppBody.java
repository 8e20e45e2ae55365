/*
 * Encodes and decodes an application-layer body: one command byte, then a run of items. Each item
 * is a little-endian 2-byte DID, then a length byte whose top bit is an error flag and whose low 7
 * bits give the data length, then the data. When parse gets gid 0xffffffff, each item also starts
 * with a group-ID block whose first byte's low 6 bits give its length. parse calls Item.parse
 * repeatedly on one shared ByteBuffer, summing Item.getLength until the bytes after the command
 * are used up. getBytes reverses this by concatenating each item's encoding after the command
 * byte.
 */
package cn.com.bradenia.ihouse.protocol.ApplicationProtocol;

import cn.com.bradenia.ihouse.util.DBGMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppBody implements IBody {

	/**
	 * Smallest body parse accepts: the command byte plus one DID (2) and one length byte.
	 */
	private static final int FIXED_LENGTH = 4;

	private byte _cmd;
	private List<Item> _items;

	private AppBody() {

	}

	public AppBody(byte cmd, List<Item> items) {
		this._cmd = cmd;
		this._items = items;
	}

	public byte getCmd() {
		// Keeps only the low three bits, so a command byte of 0x87 reads as 0x07.
		return (byte) (_cmd & 0x07);
	}

	@Override
	public byte[] getBytes() {
		byte[] ret = null;

		// A null item list encodes to null. Null entries inside the list are skipped.
		if (_items != null) {
			// When bit 4 of the command is set, nothing is encoded: a stack trace is printed and
			// null is returned.
			if ((_cmd & (0x1 << 4)) == 0) {
				// 64 KiB scratch buffer, trimmed to the bytes actually written by the copyOf
				// below. Items totalling more than this make arraycopy throw.
				byte[] data = new byte[1024 * 64];
				int count = 0;

				data[count++] = _cmd;
				for (Item item : _items) {
					if (item != null) {
						byte[] tmp = item.getBytes();

						System.arraycopy(tmp, 0, data, count, tmp.length);
						count += tmp.length;
					}
				}

				ret = Arrays.copyOf(data, count);
			} else {
				new Exception("I don't handle frame").printStackTrace();
			}
		}

		return ret;
	}

	public List<Item> getItems() {
		return _items;
	}

	public static AppBody parse(byte[] body, int gid) throws Exception {
		if (body == null) {
			throw new Exception("data is null");
		}

		if (body.length < FIXED_LENGTH) {
			throw new Exception("data is too short");
		}

		int lenCount = 0;
		AppBody ret = new AppBody();
		ByteBuffer bf = ByteBuffer.allocate(body.length);

		bf.put(body);
		bf.flip();

		ret._cmd = bf.get();
		// The command byte is read first. Only then does the buffer switch to little-endian, so
		// the item bytes 0x12 0xC0 give DID 0xC012.
		bf.order(ByteOrder.LITTLE_ENDIAN);
		List<Item> items = new ArrayList<AppBody.Item>();
		// Stops once the summed item lengths reach body.length - 1 (everything after the command).
		// Example: {07 12 C0 01 AA} holds one item of length 3 + 1 = 4 = 5 - 1. Items that do not
		// end exactly on the buffer end make Item.parse throw.
		while (lenCount < body.length - 1) {
			Item item = Item.parse(bf, gid);
			lenCount += item.getLength();
			items.add(item);
		}

		ret._items = items;

		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the raw command byte is compared; items are ignored.
		boolean ret = true;

		if (this == obj) {

		} else if (obj == null) {
			ret = false;
		} else if (getClass() != obj.getClass()) {
			ret = false;
		} else {
			AppBody other = (AppBody) obj;
			if (_cmd != other._cmd) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Round-trip checks that compare parse and getBytes output; the asserts only run when
	 * assertions are enabled.
	 */
	public static void main(String[] args) {
		try {
			// {cmd(0x07) did_L did_H ctrl}
			byte[] data = new byte[] { 0x07, 0x12, (byte) 0xc0, 0x01,
					(byte) 0xaa };
			AppBody body = AppBody.parse(data, 0);
			assert Arrays.equals(data, body.getBytes());
			// {cmd(0x07) did_L did_H ctrl did_L did_H ctrl}

			data = new byte[] { 0x07, 0x12, (byte) 0xc0, 0x01, (byte) 0xaa,
					0x01, (byte) 0x90, 0x01, 0x55 };
			body = AppBody.parse(data, 0);
			DBGMessage.printMsg(3, "data : ",
					body.getBytes());
			assert Arrays.equals(data, body.getBytes());

			// {cmd(0x07) did_L did_H ctrl did_LX16 didLEN txx_data ... did_LX16
			// did_LEN txx_data}
			data = new byte[] { 0x07, 0x12, (byte) 0xc0, 0x01,
					(byte) 0xaa,// did_L did_H
								// ctrl
					(byte) 0x81, (byte) 0x90, 0x01,
					0x55,// did_LX16 didLEN data
					0x11, 0x22, 0x06, 0x01, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
					0x07, 0x08, 0x09, 0x0a, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
					0x07, 0x08, 0x09, 0x0a, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
					0x07, 0x08, 0x09, 0x0a, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
					0x07, 0x08, 0x09, 0x0a, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
					0x07, 0x08, 0x09, 0x0a, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
					0x07, 0x08, 0x09, 0x0a, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
					0x07, 0x08, 0x09, 0x0a };
			body = AppBody.parse(data, 0);
			DBGMessage.printMsg(3, "data : ",
					body.getBytes());
			assert Arrays.equals(data, body.getBytes());

			// {cmd(0x07) uid_L didL uidL ctrl did_LX16 txx_data}
			data = new byte[] { 0x07, 0x03, (byte) 0xff, (byte) 0xff, 0x01,
					(byte) 0x10, (byte) 0xc0, 0x03, 0x10, 0x04, 0x14, 0x03,
					(byte) 0xff, (byte) 0xff, 0x01, (byte) 0x11, (byte) 0xc0,
					0x03, 0x02, 0x15, 0x15 };

			// With gid 0xffffffff, each item begins with a group block: 03 FF FF 01 is read as
			// length 3 plus three bytes. Then come DID 0xC010, length byte 0x03 and data 10 04 14.
			body = AppBody.parse(data, 0xffffffff);
			DBGMessage.printMsg(3, "data : ",
					body.getBytes());
			assert Arrays.equals(data, body.getBytes());

			byte[] BCD = new byte[] { 0x14, 0x04, 0x10, 0x15, 0x15, 0x02 };
			byte[] gid = new byte[] { 0x3, (byte) 0xff, (byte) 0xff, 0x01 };
			AppBody ab;
			byte[] b1;
			byte[] data1;
			Item it;
			Item it1;
			List<Item> items = new ArrayList<Item>();
			b1 = Arrays.copyOf(BCD, 3);
			// Reverses a fresh copy in place, so the BCD bytes 14 04 10 become 10 04 14, matching
			// the data in the parsed sample above.
			data1 = invertOrder(b1);
			it = new Item((short) 0xC010, data1, gid);
			items.add(it);
			b1 = Arrays.copyOfRange(BCD, 3, 6);
			data1 = invertOrder(b1);
			it1 = new Item((short) 0xC011, data1, gid);
			items.add(it1);

			ab = new AppBody(IAppBodyCMD.SET, items);

			DBGMessage.printMsg(3, "data : ", ab.getBytes());
			assert Arrays.equals(data, ab.getBytes());
		} catch (Exception e) {
			DBGMessage.printExcepiton(e);
		}
	}

	/**
	 * One body entry with public mutable fields. getBytes writes GID as stored, so parse keeps the
	 * block's length byte as GID[0] for a round trip.
	 */
	public static class Item {
		public short DID;
		public boolean ERRFLAG;
		public byte[] DATA;
		public byte[] GID;

		public Item() {
			DID = 0;
			ERRFLAG = false;
			DATA = null;
			GID = null;
		}

		public Item(short did, byte[] data, byte[] gid) {
			this.DID = did;
			this.DATA = data;
			this.GID = gid;
		}

		/**
		 * Encoded size: DID (2) + length byte (1), plus data and GID, with or without the error flag.
		 */
		private int getLength() {
			int ret = 3;

			if (DATA != null) {
				ret += DATA.length;
			}

			if (GID != null) {
				ret += GID.length;
			}

			return ret;
		}

		private static Item parse(ByteBuffer bb, int gid) throws Exception {
			Item ret = new Item();
			byte tmp;
			byte len;

			// The int -1 (0xffffffff) selects the grouped layout. The 6-bit mask caps the block at
			// 63 bytes after its length byte, and that length byte is stored as GID[0].
			if (gid == 0xffffffff) {
				tmp = bb.get();
				len = (byte) (tmp & 0x3F);
				ret.GID = new byte[len + 1];
				ret.GID[0] = len;
				bb.get(ret.GID, 1, len);
			}

			ret.DID = bb.getShort();
			tmp = bb.get();
			if ((tmp & 0x80) != 0) {
				ret.ERRFLAG = true;
			}
			// Data length is the low 7 bits (0 to 127). Checking what remains throws a descriptive
			// exception instead of a buffer underflow.
			len = (byte) (tmp & 0x7f);
			if (bb.remaining() < len) {
				throw new Exception("bytebuffer overflow!!!");
			}
			ret.DATA = new byte[len];
			bb.get(ret.DATA);

			return ret;
		}

		/**
		 * Returns null after printing a stack trace when DATA is longer than 127 bytes, the most a
		 * 7-bit length can express.
		 */
		public byte[] getBytes() {
			byte[] data = null;
			int len = getLength();
			ByteBuffer bb = ByteBuffer.allocate(len);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			if (GID != null) {
				bb.put(GID);
			}

			bb.putShort(DID);
			byte tmp = 0;
			if (ERRFLAG) {
				tmp = (byte) 0x80;
			}
			// Null data is written as a length byte of 0, with the error bit if set.
			if (DATA == null) {
				bb.put(tmp);
				data = bb.array();
			} else if (DATA.length > 127) {
				new Exception("data is too long").printStackTrace();
			} else {
				// ORs the length into the low 7 bits and keeps the error bit; e.g. error flag with
				// 3 data bytes gives 0x83.
				tmp = (byte) (tmp | DATA.length);
				bb.put(tmp);

				bb.put(DATA);

				data = bb.array();
			}

			return data;
		}

	}

	/**
	 * Reverses the array in place and returns the same array; null passes through as null.
	 */
	private static byte[] invertOrder(byte[] org) {
		byte[] b = org;
		byte tmp;

		if (org == null) {
			b = null;
		} else {
			for (int i = 0; i < b.length / 2; i++) {
				tmp = b[i];
				b[i] = b[b.length - i - 1];
				b[b.length - i - 1] = tmp;
			}
		}

		return b;
	}
}
