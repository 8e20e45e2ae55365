package com.bradenia.router.ipc.proto;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public interface RouterProtocol {
  /**
   * The router's sign-in protocol: a gateway or a mobile asks for its bridge address, a token and
   * the current router list. Type names follow the Java package, because SpecificData finds each
   * class by the full name of its schema.
   */
  public static final org.apache.avro.Protocol PROTOCOL = org.apache.avro.Protocol.parse("{\"protocol\":\"RouterProtocol\",\"namespace\":\"com.bradenia.router.ipc.proto\",\"types\":[{\"type\":\"record\",\"name\":\"GatewayInfo\",\"fields\":[{\"name\":\"gid\",\"type\":\"long\"},{\"name\":\"badBridgeIp\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]}]},{\"type\":\"record\",\"name\":\"MobileInfo\",\"fields\":[{\"name\":\"gid\",\"type\":\"long\"}]},{\"type\":\"record\",\"name\":\"IpsAndToken\",\"fields\":[{\"name\":\"bridgeIp\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"token\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"routerList\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}}]},{\"type\":\"error\",\"name\":\"ServiceException\",\"fields\":[{\"name\":\"errorCode\",\"type\":\"int\"},{\"name\":\"description\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}]}],\"messages\":{\"requestGatewayLogin\":{\"request\":[{\"name\":\"gatewayInfo\",\"type\":\"GatewayInfo\"}],\"response\":\"IpsAndToken\",\"errors\":[\"ServiceException\"]},\"requestMobileLogin\":{\"request\":[{\"name\":\"mobileInfo\",\"type\":\"MobileInfo\"}],\"response\":\"IpsAndToken\",\"errors\":[\"ServiceException\"]}}}");
  com.bradenia.router.ipc.proto.IpsAndToken requestGatewayLogin(com.bradenia.router.ipc.proto.GatewayInfo gatewayInfo) throws org.apache.avro.AvroRemoteException, com.bradenia.router.ipc.proto.ServiceException;
  com.bradenia.router.ipc.proto.IpsAndToken requestMobileLogin(com.bradenia.router.ipc.proto.MobileInfo mobileInfo) throws org.apache.avro.AvroRemoteException, com.bradenia.router.ipc.proto.ServiceException;

  @SuppressWarnings("all")
  public interface Callback extends RouterProtocol {
    // SpecificData reads PROTOCOL as a field declared by the interface it is given.
    public static final org.apache.avro.Protocol PROTOCOL = com.bradenia.router.ipc.proto.RouterProtocol.PROTOCOL;
    void requestGatewayLogin(com.bradenia.router.ipc.proto.GatewayInfo gatewayInfo, org.apache.avro.ipc.Callback<com.bradenia.router.ipc.proto.IpsAndToken> callback) throws java.io.IOException;
    void requestMobileLogin(com.bradenia.router.ipc.proto.MobileInfo mobileInfo, org.apache.avro.ipc.Callback<com.bradenia.router.ipc.proto.IpsAndToken> callback) throws java.io.IOException;
  }
}
