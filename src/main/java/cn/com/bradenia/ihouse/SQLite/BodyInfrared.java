/*
 * Immutable value holding an infrared module's device aid, sensitivity and light thresholds, plus
 * an optional remote aid and its data bytes. The three-argument constructor sets taid to 0 and
 * frameBody to null. hashCode uses only the four ints, while equals also compares frameBody
 * contents, so objects that are equal always hash alike. main prints three samples and checks them
 * with assert, which runs only when assertions are enabled.
 */
package cn.com.bradenia.ihouse.SQLite;

import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.Arrays;

/**
 * 红外模块事件实体。<br>
 * 
 */
public class BodyInfrared {
	
	private final int aid;			// 设备地址aid
	private final int persion;		// 人体检测灵敏值
	private final int light;		// 光强报警值
	private final int taid;			// 遥控设备的aid，没有为0
	/**
	 * The array is stored and returned as-is, so changes made through any reference to it change
	 * what equals compares.
	 */
	private final byte[] frameBody;	// 遥控设备人体灵敏度和光照强度设置(data部分)
	
	public BodyInfrared(int aid, int persion, int light) {
		this.aid = aid;			
		this.persion = persion;
		this.light = light;
		this.taid = 0;			
		this.frameBody = null;
	}
	
	public BodyInfrared(int aid, int persion, int light, int taid, byte[] frameBody) {
		this.aid = aid;			
		this.persion = persion;
		this.light = light;
		this.taid = taid;			
		this.frameBody = frameBody;
	}

	public int getAid() {
		return aid;
	}
	public int getPersion() {
		return persion;
	}
	public int getLight() {
		return light;
	}
	public int getTaid() {
		return taid;
	}
	public byte[] getFrameBody() {
		return frameBody;
	}

	
	@Override
	public int hashCode() {
		// Standard 17/31 fold. For example, bi1 (1,0,2,0) gives 17*31+1=528, then 16368, 507410,
		// and 507410*31+0 = 15729710; bi2's taid of -1 makes it 15729709.
		final int prime = 31;
		int result = 17;
		result = prime * result + aid;
		result = prime * result + persion;
		result = prime * result + light;
		result = prime * result + taid;
		return result;
	}

	/**
	 * 判断两个BodyInfrared实体是否相同，aid、persion、light、taid及frameBody均相同才相同。
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BodyInfrared other = (BodyInfrared) obj;
		if (this.aid != other.aid)
			return false;
		
		if (this.persion != other.persion)
			return false;
		if (this.light != other.light)
			return false;
		if (this.taid != other.taid)
			return false;
		
		// Two null bodies are equal. Otherwise Arrays.equals returns false when exactly one is
		// null and compares byte by byte when neither is.
		if (this.frameBody == null && other.frameBody == null)
			return true;
		if (this.frameBody != null || other.frameBody != null) {
			if (!Arrays.equals(this.frameBody, other.frameBody))
				return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder build = new StringBuilder();
		build.append("[");
		build.append(this.getClass().getSimpleName());
		build.append(" : ");
		
		build.append("aid=");
		// aid and taid print in hex, so a taid of 0xffffffff prints as ffffffff.
		build.append(Integer.toHexString(aid)+", ");
		
		build.append("persion=");
		build.append(persion+", ");

		build.append("light=");
		build.append(light+", ");
		
		build.append("taid=");
		build.append(Integer.toHexString(taid)+", ");
		
		build.append("frameBody=");
		build.append((this.frameBody == null)? "null" : ToolFunc.hex2String(this.frameBody));
		build.append("]");

		return build.toString();
	}
	
	
	public static void main(String [] args) {
		BodyInfrared bi1 = new BodyInfrared(1,0,2);
		System.out.println(bi1.toString());
		System.out.println(bi1.hashCode());
		
		// 0xffffffff is the int -1, so bi2 and bi3 differ from bi1 only in taid and frameBody.
		BodyInfrared bi2 = new BodyInfrared(1,0,2,0xffffffff,new byte[]{1,2,3,4});
		System.out.println(bi2.toString());
		System.out.println(bi2.hashCode());
		
		BodyInfrared bi3 = new BodyInfrared(1,0,2,0xffffffff,new byte[]{1,2,3,4});
		System.out.println(bi3.toString());
		System.out.println(bi3.hashCode());
		
		// bi3 equals bi2 even though their arrays are separate objects, because Arrays.equals
		// compares contents.
		assert(!bi3.equals(bi1));
		assert(bi3.equals(bi2));
	}
}
