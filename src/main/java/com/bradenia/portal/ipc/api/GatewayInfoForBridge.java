/*
 * Avro specific record for a gateway's login to the bridge, passed to BridgeProtocol.gatwaylogin.
 * Avro's writer reads the fields through get, and its reader fills a new instance through put,
 * both by position in SCHEMA$.
 */
package com.bradenia.portal.ipc.api;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class GatewayInfoForBridge extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * A gateway's login to the bridge: its gid, then the token the router gave it.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"GatewayInfoForBridge\",\"namespace\":\"com.bradenia.portal.ipc.api\",\"fields\":[{\"name\":\"gid\",\"type\":\"long\"},{\"name\":\"token\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * Kept as a primitive long, so getGid never returns null and an unset record holds 0.
   */
  @Deprecated public long gid;
  @Deprecated public java.lang.String token;

  public GatewayInfoForBridge() {}

  /**
   * The boxed gid is unboxed on assignment, so a null gid throws NullPointerException.
   */
  public GatewayInfoForBridge(java.lang.Long gid, java.lang.String token) {
    this.gid = gid;
    this.token = token;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    // Index 0 is gid and 1 is token, matching the field order in SCHEMA$; any other index throws.
    switch (field$) {
    case 0: return gid;
    case 1: return token;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // Casts then unboxes: a value of another type throws ClassCastException, and null throws
    // NullPointerException.
    case 0: gid = (java.lang.Long)value$; break;
    case 1: token = (java.lang.String)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  public java.lang.Long getGid() {
    return gid;
  }

  public void setGid(java.lang.Long value) {
    this.gid = value;
  }

  public java.lang.String getToken() {
    return token;
  }

  public void setToken(java.lang.String value) {
    this.token = value;
  }
}
