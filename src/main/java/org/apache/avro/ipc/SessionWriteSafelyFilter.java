package org.apache.avro.ipc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

/***
 * Added by MinaServer after the frame codec when setWriteSafely(true).
 * MinaFrameEncoder copies each ByteBuffer of a MinaDataPack into the one buffer it writes, which
 * moves the buffer's position. So a pack (or its buffers) written to several sessions, as a
 * broadcast does, would reach every session but the first emptied. This filter gives every write
 * its own pack and its own views of the buffers, and hands the original request back on
 * messageSent.
 */
public class SessionWriteSafelyFilter extends IoFilterAdapter {

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session,
			WriteRequest writeRequest) throws Exception {
		Object message = writeRequest.getMessage();
		if (message instanceof MinaTransportCodec.MinaDataPack) {
			MinaTransportCodec.MinaDataPack pack = (MinaTransportCodec.MinaDataPack) message;
			List<ByteBuffer> datas = new ArrayList<ByteBuffer>(pack.getDatas().size());
			for (ByteBuffer b : pack.getDatas()) {
				datas.add(b.duplicate());
			}
			writeRequest = new SafeWriteRequest(writeRequest,
					new MinaTransportCodec.MinaDataPack(pack.getVersion(), pack.getSerial(), datas));
		}
		nextFilter.filterWrite(session, writeRequest);
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session,
			WriteRequest writeRequest) throws Exception {
		if (writeRequest instanceof SafeWriteRequest) {
			writeRequest = ((SafeWriteRequest) writeRequest).getParentRequest();
		}
		nextFilter.messageSent(session, writeRequest);
	}

	private static class SafeWriteRequest extends WriteRequestWrapper {
		private final Object message;

		private SafeWriteRequest(WriteRequest parent, Object message) {
			super(parent);
			this.message = message;
		}

		@Override
		public Object getMessage() {
			return message;
		}
	}
}
