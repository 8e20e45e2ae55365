/*
 * Checks the PLC frame codec. Encrypting and then decrypting a well-formed 9-byte frame returns 9
 * each way and gives back the plain bytes. A frame with one bit flipped is refused with -1 in
 * either direction, and a refused decrypt leaves the buffer as it was received.
 */
package cn.com.bradenia.ihouse.gateway.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlcCodecFactoryTest {

	@Test
	public void encodedFrameDecodesBackAndBadChecksumIsRefused() {
		// 0x9F, length 4 (little-endian), data, checksum, xor
		byte[] plain = { (byte) 0x9F, 4, 0, 0x11, 0x22, 0x33, 0x44, (byte) 0xAA, (byte) (0x11 ^ 0x22 ^ 0x33 ^ 0x44) };
		byte[] buf = plain.clone();
		assertEquals(9, PlcCodecFactory.encrypt(buf, buf.length));
		byte[] encoded = buf.clone();
		assertEquals(9, PlcCodecFactory.decrypt(buf, buf.length));
		assertArrayEquals(plain, buf);

		encoded[8] ^= 1;
		byte[] received = encoded.clone();
		assertEquals(-1, PlcCodecFactory.decrypt(encoded, encoded.length));
		assertArrayEquals(received, encoded);
		plain[7] ^= 1;
		assertEquals(-1, PlcCodecFactory.encrypt(plain, plain.length));
	}

	@Test
	public void aFrameFollowedByMoreThan255BytesDecodes() {
		byte[] frame = { (byte) 0x9F, 4, 0, 0x11, 0x22, 0x33, 0x44, (byte) 0xAA, (byte) (0x11 ^ 0x22 ^ 0x33 ^ 0x44) };
		PlcCodecFactory.encrypt(frame, frame.length);
		byte[] received = new byte[300];
		for (int i = 0; i < received.length; i += frame.length)
			System.arraycopy(frame, 0, received, i, Math.min(frame.length, received.length - i));
		// The 300 bytes hold 33 whole frames and a 3-byte tail, and decrypt still returns 9, the
		// size of the leading frame.
		assertEquals(9, PlcCodecFactory.decrypt(received, received.length));
	}
}
