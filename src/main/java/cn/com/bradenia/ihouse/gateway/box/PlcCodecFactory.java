/*
 * Scrambles and unscrambles frames made of a 0x9F start byte, a two-byte data length (low byte
 * first), the data, then a sum byte and an XOR byte over the data. encrypt checks a plain frame
 * and scrambles it in place. decrypt undoes that, checks both sums again and writes the plain
 * frame back. Each returns the frame size (data length plus five), or -1 on rejection.
 */
package cn.com.bradenia.ihouse.gateway.box;

public class PlcCodecFactory {
	private final static int PACKET_MIN_LENGTH = 8;
	
	private PlcCodecFactory(){
		
	}
	
	/**
	 * names		offset  			Description 
	 * start		0(1B) 				帧起始字符0x9F
	 * length		1(2B) 				数据长度
	 * data 3( xB)        				数据
	 * checkSum 3+x(1B) 				校验和。对数据部分(不包括CheckSum和CheckXor)的每个字节求和的低8位的累加值
	 * checkXor 4+x(1B) 				校验异或值, 对数据部分每个字节进行异或运算，也就是bit位上的异或
	 */
	
	/**
	 * 编码
	 */
	public static int encrypt(byte[] snd_buf, int len){
		int code = -1;
		
		if (snd_buf[0] != (byte)0x9f) return code;
		
		// The trailer starts at 3+length, so length 2 means a 7-byte frame with the sum at index 5
		// and the XOR at index 6.
		int length = ((snd_buf[2]<<8)&0xff00) | (snd_buf[1]&0xff) ;
		
		if (len < (length+3+2)) return code;
		
		byte checkSum = 0x00;
		byte checkXor = 0x00;
		int i =0;
		for(i=3;i<(3+length);i++){
			checkSum += snd_buf[i];
			checkXor ^= snd_buf[i];
		}
		if (checkSum!=snd_buf[i]) return code;
		if (checkXor!=snd_buf[i+1]) return code;
		
		int encodedLength = (length^0x2129)+0x0a5a ;
		snd_buf[1] = (byte)(encodedLength&0xff);
		snd_buf[2] = (byte)((encodedLength>>8)&0xff);
		
		snd_buf[3] ^= (checkSum^checkXor);
		
		// Each data byte is XORed with the scrambled byte before it, so the chain runs forward and
		// must be undone backward.
		for(i=4;i<(3+length);i++){
			snd_buf[i] ^= snd_buf[i-1];
		}
		
		code = (length+3+2);
		
		return code;
	}
	
	/**
	 * 解码
	 */
	public static int decrypt(byte[] rcv_buf, int len){
		int code = -1;
		
		byte checkSum = 0x00;
		byte checkXor = 0x00;
		
		byte[] buf = new byte[255];

		// The work copy is 255 bytes, so only the first 255 bytes of longer input are looked at.
		if(len>buf.length) len = buf.length;
		
		for(int i=0;i<len;i++) buf[i] = rcv_buf[i];

		if ((rcv_buf[0] != (byte)0x9f)||(len<PACKET_MIN_LENGTH)) return code;

		int length = ((rcv_buf[2]&0xff)<<8) | (rcv_buf[1]&0xff);
		
		length = (length-0x0a5a)&0xffff;
		length = (length^0x2129)&0xffff;

		
		if (len < (length+3+2)) return code;

		// Walking downward means each buf[i-1] is still scrambled when it is used; walking upward
		// would XOR against bytes already restored.
		for(int i=(length+2);i>3;i--){
			buf[i] ^= buf[i-1];
		}

		// The trailer lies outside the chain, so it can restore the first data byte before the
		// sums are checked.
		buf[3]^=(buf[3+length]^buf[4+length]);

		for(int i=3;i<(3+length);i++){
			checkSum += buf[i];
			checkXor ^= buf[i];
		}
		
		if (checkSum!=buf[3+length]) return code;
		if (checkXor!=buf[4+length]) return code;
		
		for(int i =0;i<(length+3+2);i++) rcv_buf[i] = buf[i];
		
		rcv_buf[2] =(byte)((length>>8)&0xff);
		rcv_buf[1] =(byte)((length)&0xff);
			
		code = (length+3+2);
		
		
		return code;
	}

}
