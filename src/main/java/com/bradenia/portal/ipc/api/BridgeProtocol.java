/*
 * Declares the bridge's Avro RPC interface. PROTOCOL holds the schema that Avro's specific
 * requestor and responder read, and each Java method stands for the message of the same name in
 * it. The two-way messages are gatwaylogin, mobilelogin and keepalive; they block for a reply and
 * can fail with AvroRemoteException. The one-way messages, request and accountVerification, return
 * nothing and declare no exception. Callback adds asynchronous forms of the two-way messages only.
 */
package com.bradenia.portal.ipc.api;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public interface BridgeProtocol {
  /**
   * The bridge's protocol. request and accountVerification are one-way: the gateway sends them
   * without waiting, accountVerification even from the thread that received the mobile's login.
   * Peer, MobileInfoForBridge and LoginResultFromBridge are also the types SerialHookGenerator
   * decodes the bridge's pushes with (serials 0 to 2), so they are listed among the types.
   */
  public static final org.apache.avro.Protocol PROTOCOL = org.apache.avro.Protocol.parse("{\"protocol\":\"BridgeProtocol\",\"namespace\":\"com.bradenia.portal.ipc.api\",\"types\":[{\"type\":\"record\",\"name\":\"ServiceMessage\",\"fields\":[{\"name\":\"serviceId\",\"type\":\"int\"},{\"name\":\"servicePack\",\"type\":\"bytes\"}]},{\"type\":\"record\",\"name\":\"GatewayInfoForBridge\",\"fields\":[{\"name\":\"gid\",\"type\":\"long\"},{\"name\":\"token\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}]},{\"type\":\"enum\",\"name\":\"LoginResultFromBridge\",\"symbols\":[\"SUCCESS\",\"FAILURE\"]},{\"type\":\"record\",\"name\":\"MobileInfoForBridge\",\"fields\":[{\"name\":\"gid\",\"type\":\"long\"},{\"name\":\"username\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"passwd\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"mobileToken\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}]},{\"type\":\"record\",\"name\":\"MobileLoginResult\",\"fields\":[{\"name\":\"mobileToken\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"success\",\"type\":\"boolean\"}]},{\"type\":\"record\",\"name\":\"Peer\",\"fields\":[{\"name\":\"token\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}]}],\"messages\":{\"gatwaylogin\":{\"request\":[{\"name\":\"gatewayInfo\",\"type\":\"GatewayInfoForBridge\"}],\"response\":\"LoginResultFromBridge\"},\"mobilelogin\":{\"request\":[{\"name\":\"mobileInfo\",\"type\":\"MobileInfoForBridge\"}],\"response\":\"null\"},\"request\":{\"request\":[{\"name\":\"message\",\"type\":\"ServiceMessage\"}],\"response\":\"null\",\"one-way\":true},\"accountVerification\":{\"request\":[{\"name\":\"result\",\"type\":\"MobileLoginResult\"}],\"response\":\"null\",\"one-way\":true},\"keepalive\":{\"request\":[{\"name\":\"heartbeat\",\"type\":\"int\"}],\"response\":\"int\"}}}");
  /**
   * Sends a GatewayInfoForBridge and waits for the bridge's SUCCESS or FAILURE.
   */
  com.bradenia.portal.ipc.api.LoginResultFromBridge gatwaylogin(com.bradenia.portal.ipc.api.GatewayInfoForBridge gatewayInfo) throws org.apache.avro.AvroRemoteException;
  /**
   * Returns Void because the message's response type is null; the call still waits until the
   * bridge answers or fails.
   */
  java.lang.Void mobilelogin(com.bradenia.portal.ipc.api.MobileInfoForBridge mobileInfo) throws org.apache.avro.AvroRemoteException;
  /**
   * One-way: the ServiceMessage pairs a serviceId with the opaque servicePack bytes, and no answer
   * or error comes back.
   */
  void request(com.bradenia.portal.ipc.api.ServiceMessage message);
  void accountVerification(com.bradenia.portal.ipc.api.MobileLoginResult result);
  /**
   * Sends an int heartbeat and gets an int back; a failed round trip surfaces as
   * AvroRemoteException.
   */
  int keepalive(int heartbeat) throws org.apache.avro.AvroRemoteException;

  /**
   * Asynchronous variant: each two-way message gets an overload that takes an
   * org.apache.avro.ipc.Callback and hands the result or error to that callback.
   */
  @SuppressWarnings("all")
  public interface Callback extends BridgeProtocol {
    // SpecificData reads PROTOCOL as a field declared by the interface it is given.
    public static final org.apache.avro.Protocol PROTOCOL = com.bradenia.portal.ipc.api.BridgeProtocol.PROTOCOL;
    /**
     * The inherited blocking forms stay available, so a proxy for Callback can serve both styles.
     */
    void gatwaylogin(com.bradenia.portal.ipc.api.GatewayInfoForBridge gatewayInfo, org.apache.avro.ipc.Callback<com.bradenia.portal.ipc.api.LoginResultFromBridge> callback) throws java.io.IOException;
    void mobilelogin(com.bradenia.portal.ipc.api.MobileInfoForBridge mobileInfo, org.apache.avro.ipc.Callback<java.lang.Void> callback) throws java.io.IOException;
    void keepalive(int heartbeat, org.apache.avro.ipc.Callback<java.lang.Integer> callback) throws java.io.IOException;
  }
}
