/*
 * Integer service type codes. Payload.getStype and IService.getType are plain ints that can carry
 * them.
 */
package cn.com.bradenia.ihouse.service;

public interface IServiceType {
	static final int UNKNOW = 0;
	static final int ERROR = 1;
	
	static final int XML_SERVICE = 9;//XML 服务
	static final int FILE_SERVICE = 21;//文件上传下载 服务
	
	static final int INTERNAL_SERVICE = 16;
	static final int PLC_TRANSPARENT = 17;// 透传
	
	static final int PLC_APP2APP = 18;// 点到点
	static final int PLC_APP2NET = 19;// 点到网络的广播
}
