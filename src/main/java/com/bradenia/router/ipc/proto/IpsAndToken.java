/*
 * Avro specific record that RouterProtocol's requestGatewayLogin and requestMobileLogin return:
 * the bridge address, a token and the list of router addresses. get and put read and write the
 * three fields by schema position for Avro's writer and reader.
 */
package com.bradenia.router.ipc.proto;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class IpsAndToken extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * The router's answer to a login: bridgeIp is "host:port", routerList holds "host:port" strings.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"IpsAndToken\",\"namespace\":\"com.bradenia.router.ipc.proto\",\"fields\":[{\"name\":\"bridgeIp\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"token\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"routerList\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  @Deprecated public java.lang.String bridgeIp;
  @Deprecated public java.lang.String token;
  /**
   * Holds whatever List is set or decoded; the record keeps the reference and does not copy it.
   */
  @Deprecated public java.util.List<java.lang.String> routerList;

  public IpsAndToken() {}

  /**
   * Stores all three references as given, routerList included.
   */
  public IpsAndToken(java.lang.String bridgeIp, java.lang.String token, java.util.List<java.lang.String> routerList) {
    this.bridgeIp = bridgeIp;
    this.token = token;
    this.routerList = routerList;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    // Positions 0, 1 and 2 are bridgeIp, token and routerList, in SCHEMA$ order; any other index
    // throws.
    switch (field$) {
    case 0: return bridgeIp;
    case 1: return token;
    case 2: return routerList;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: bridgeIp = (java.lang.String)value$; break;
    case 1: token = (java.lang.String)value$; break;
    // The generic cast is unchecked, so a list holding non-String items is accepted here and fails
    // only when an item is read as a String.
    case 2: routerList = (java.util.List<java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  public java.lang.String getBridgeIp() {
    return bridgeIp;
  }

  public void setBridgeIp(java.lang.String value) {
    this.bridgeIp = value;
  }

  public java.lang.String getToken() {
    return token;
  }

  public void setToken(java.lang.String value) {
    this.token = value;
  }

  /**
   * Returns the stored list itself, so changes made through it change this record.
   */
  public java.util.List<java.lang.String> getRouterList() {
    return routerList;
  }

  public void setRouterList(java.util.List<java.lang.String> value) {
    this.routerList = value;
  }
}
