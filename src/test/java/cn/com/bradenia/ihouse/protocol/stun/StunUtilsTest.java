/*
 * Checks StunUtils in two ways. One test writes logs of raw datagrams and runs StunUtils.main on
 * them. The other checks how Message serializes at an offset and signs with a MAC. For the log
 * test, paths go to main on stdin, one per line. Each "<path>-parsed" output must repeat every raw
 * line, each followed by what StunUtils.print writes for the parsed message. The helpers hex and
 * decoded build the raw line text and the printed text the same way main is expected to.
 */
package cn.com.bradenia.ihouse.protocol.stun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.bradenia.ihouse.crypto.MessageAuthenticationCodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StunUtilsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void everyNamedLogIsDecodedToItsLastDatagram() throws Exception {
		// the decoder reads hex pairs after "::" up to the first pair that is not hex
		byte[] probe = new Message(4, 0, null, new ArrayList<Attribute>(Arrays.asList(
				new AttrBytes(35, new byte[] { 1, 2, 3, 4, 5, 6 })))).getBytesWithMessageDigest();
		byte[] auth = new Message(8, 0, null, new ArrayList<Attribute>(Arrays.asList(
				new AttrBytes(112, new byte[] { 7, 8, 9, 10 })))).getBytesWithMessageDigest();
		// Both lines end in "\n", and hex leaves a trailing space after the last pair.
		String send = "send ::" + hex(probe) + "\n", recv = "recv ::" + hex(auth) + "\n";
		// Expected output interleaves each raw line with its decoding, so each log gives two raw
		// lines and two decodings.
		String expected = send + decoded(probe) + recv + decoded(auth);
		File a = dir.newFile("a.log"), b = dir.newFile("b.log");
		Files.write(a.toPath(), (send + recv).getBytes("UTF-8"));
		Files.write(b.toPath(), (send + recv).getBytes("UTF-8"));

		InputStream stdin = System.in;
		// Each File's toString is its path, so stdin holds "a-path\nb-path\n".
		System.setIn(new ByteArrayInputStream((a + "\n" + b + "\n").getBytes("UTF-8")));
		try {
			StunUtils.main(new String[0]);
		} finally {
			// stdin is restored even if main throws, so later tests read the real input.
			System.setIn(stdin);
		}
		for (File log : new File[] { a, b }) {
			// Both files hold the same lines, so both must produce the same parsed text.
			assertEquals(expected, new String(Files.readAllBytes(new File(log + "-parsed").toPath()), "UTF-8"));
		}
	}

	@Test
	public void aMessageWrittenAtAnOffsetCountsOnlyItsOwnBytesAndKeepsItsMacKey() throws Exception {
		Message m = new Message(4, 0, null, new ArrayList<Attribute>(Arrays.asList(
				new AttrBytes(35, new byte[] { 1, 2, 3, 4, 5, 6 }))));
		// The buffer has 8 bytes of room in front of the message.
		byte[] whole = m.getBytesWithMessageDigest(), buffer = new byte[8 + whole.length];
		// The return value must be the message's own length, not 8 plus that length.
		assertEquals(whole.length, m.toBytesWithMessageDigest(buffer, 8));
		assertArrayEquals(whole, Arrays.copyOfRange(buffer, 8, buffer.length));
		MessageAuthenticationCodes first = new MessageAuthenticationCodes(new byte[] { 1 });
		byte[] signed = m.getBytesWithMAC(first);
		// A second instance with another key is built and dropped; signing with first again must
		// give the same bytes, so building it must not change what first signs with.
		new MessageAuthenticationCodes(new byte[] { 2 });
		assertArrayEquals(signed, m.getBytesWithMAC(first));
	}

	private static String hex(byte[] msg) {
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two uppercase hex digits and a space; for example, byte -1 gives "FF
		// ".
		for (byte x : msg) sb.append(String.format("%02X ", x));
		return sb.toString();
	}

	private static String decoded(byte[] msg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The label "STUN" and parsing from offset 0 must match what main prints for each
		// datagram.
		StunUtils.print("STUN", Message.parse(msg, 0), new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}
}
