/*
 * Builds outgoing protocol packets: the two control packets share a 17-byte payload of a 16-byte
 * ID followed by the error code's type byte, and forwarding delegates straight to the protocol
 * class.
 */
package cn.com.bradenia.ihouse.gateway.mina;

import cn.com.bradenia.ihouse.protocol.mina.FunCodeEnum;
import cn.com.bradenia.ihouse.protocol.mina.MinaProtocol;

public class MinaPacketFactory {	
	public static MinaProtocol noticeClientOfflinePakcet(byte[] id, MinaErrorCode errorCode){
		byte[] udata = new byte[17];
		// Only the first 16 bytes of id are copied; a shorter array makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(id, 0, udata, 0, 16);
		udata[16] = errorCode.getType();
		return MinaProtocol.newControlPacket(FunCodeEnum.NOTICE_CLIENT_OFFLINE, udata);
	}
				
	public static MinaProtocol authentication(byte index, byte[] id, MinaErrorCode errCode){
		byte[] udata = new byte[17];
		System.arraycopy(id, 0, udata, 0, 16);
		// Same payload layout as the offline notice; index is handed to the packet builder as a
		// separate argument.
		udata[16] = errCode.getType();
		return MinaProtocol.newControlPacket(FunCodeEnum.AUTHENTICATION, index, udata);
	}
	
	
	/**
	 * 转发数据帧
	 * 
	 * @param gid 网关ID
	 * @param id 终端ID
	 * @param data 转发数据帧数据段
	 * @return 转发数据帧
	 */
	public static MinaProtocol forword(int gid, byte[] id, byte[] data){
		return MinaProtocol.newForwordPacket(gid, id, data);
	}
}
