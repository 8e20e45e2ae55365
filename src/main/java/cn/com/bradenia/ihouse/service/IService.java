/*
 * Contract for a service: Payloads go in via put and out via get.
 */
package cn.com.bradenia.ihouse.service;

public interface IService {
	abstract void put(Payload payload);
	abstract Payload get(); 
	abstract int getType();
	
}
