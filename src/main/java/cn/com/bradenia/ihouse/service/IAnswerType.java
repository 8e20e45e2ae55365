/*
 * Answer codes as bytes; ERROR_ASW's 0xff is -1 as a signed byte.
 */
package cn.com.bradenia.ihouse.service;

public interface IAnswerType {
		
	static final byte ERROR_ASW = (byte)0xff;
	static final byte NEED_ASW = 1;
	static final byte SUCCESS_ASW = 2;
	static final byte NOTNEED_ASW = 0;
	
}
