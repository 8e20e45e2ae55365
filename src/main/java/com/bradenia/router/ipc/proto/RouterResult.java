/*
 * Holds the result of a router login: the bridge IP, a token and the router address list that
 * RouterClient fills in from the server's reply.
 */
package com.bradenia.router.ipc.proto;

import java.net.SocketAddress;
import java.util.List;

public class RouterResult {
  private String bridgeIp;
  private String token;
  private List<SocketAddress> routerList;
  public RouterResult() {
  }
  public RouterResult(String bridgeIp, String token, List<SocketAddress> routerList) {
    this.bridgeIp = bridgeIp;
    this.token = token;
    this.routerList = routerList;
  }
  
  
  @Override
  public String toString() {
    // Prints each field on its own line, for example "{brigeIp=…\ntoken=…\nrouterList=[…]}". The
    // key is spelled "brigeIp" exactly as in the string.
    return "{brigeIp=" + bridgeIp + "\n" + 
                   "token=" + token + "\n" +
                   "routerList=" + routerList + "}";
  }
  public String getBridgeIp() {
    return bridgeIp;
  }
  public void setBridgeIp(String bridgeIp) {
    this.bridgeIp = bridgeIp;
  }
  public String getToken() {
    return token;
  }
  public void setToken(String token) {
    this.token = token;
  }
  public List<SocketAddress> getRouterList() {
    return routerList;
  }
  public void setRouterList(List<SocketAddress> routerList) {
    this.routerList = routerList;
  }

}
