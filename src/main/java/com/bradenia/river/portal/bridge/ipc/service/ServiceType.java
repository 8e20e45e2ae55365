/*
 * Declares integer service type codes as interface constants shared by other classes.
 */
package com.bradenia.river.portal.bridge.ipc.service;

public interface ServiceType {
    
    /**
     * 代表中心服务器端的转发服务。
     */
    int RELAY_SERVICE = 1;
}
