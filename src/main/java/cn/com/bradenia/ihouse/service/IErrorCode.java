/*
 * Integer error codes shared by the service layer. General failures take 0 to 6, and record- and
 * file-related failures start at 20 and 49.
 */
package cn.com.bradenia.ihouse.service;

public interface IErrorCode {
	static final int UNKNOW_ERROR = 0;
	static final int FORMAT_ERROR = 1;
	static final int CHECK_ERROR = 2;
	static final int INNER_ERROR = 3;
	static final int DATABASE_ERROR = 4;
	static final int PARA_ERROR = 5;
	static final int SERVICE_NOT_EXIST = 6;// 服务不存在
	
	static final int RECORD_REPEAT = 20;
	static final int FILE_NOT_EXIST = 49;
	static final int FILE_REQUEST_REPEAT = 50;
	static final int FILE_REQUEST_NOT_EXIST = 51;
	static final int DID_NOT_EXIST = 52;
}
