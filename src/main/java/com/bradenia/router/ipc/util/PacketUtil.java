/*
 * Static helpers that turn configured address strings into socket addresses, plus shared
 * constants: numeric request error codes, a protocol version, the "gid" key and a certificate
 * password.
 */
package com.bradenia.router.ipc.util;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * @description: 工具类
 */
public class PacketUtil {
    public static final int REQUEST_GID_NULLL = 1;
    public static final int REQUEST_BRIDGEIP_ERROR = 2;
    public static final int REQUEST_GATEWAY_OFFLINE = 3;
    public static final int REQUEST_TOKEN_ERROR = 4;
    public static final int REQUEST_ROUTERLIST_ERROR = 5;
    public static final int REQUEST_CERTGID_NULLL = 6;
    public static final int REQUEST_GID_UNCONSISTENT= 7;

    public static final int VERSION = 1;
    public static final String GID = "gid";
    public static final String CERT_PASSWD = "CERT_PASSWORD_PLACEHOLDER";
    
    

    public static List<SocketAddress> getRouterList(List<String> list){
        if(list==null)
            return null;
        List<SocketAddress> routerList = new ArrayList<SocketAddress>();
        for(String str:list){
            String ip = str.split(":")[0];
            int port = Integer.parseInt(str.split(":")[1]);
            routerList.add(new InetSocketAddress(ip, port));
        }
        return routerList;
    }
    
    public static List<InetSocketAddress> socket2InetSocket(List<SocketAddress> list){
    	List<InetSocketAddress> lst = new ArrayList<InetSocketAddress>();
    	for(SocketAddress sa:list){
    		// Every element must be an InetSocketAddress, or the cast throws ClassCastException; a
    		// null list throws NullPointerException.
    		lst.add((InetSocketAddress)sa);
    	}
    	return lst;
    }
    
    
    /***
     * 根据config中的bridgeIP改造成为用户
     * @param ip 192.168.0.101：9000：9001
     */
    public static String getBridgeIP4Gateway(String ip) {
    	String str[] = ip.split(":");		
		return str[0] + ":" + str[1];
	}
	
	/***
	 * 根据config中的bridgeIP改造成为用户
	 * @param ip 192.168.0.101：9000：9001
	 */
	public static String getBridgeIP4Mobile(String ip)  {
		String str[] = ip.split(":");		
		return str[0] + ":" + str[2];
	}
	
	
}
