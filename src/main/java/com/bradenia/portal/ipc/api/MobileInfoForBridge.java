/*
 * Avro specific record for a mobile's login, sent with BridgeProtocol.mobilelogin. It carries the
 * target gateway's gid, the mobile's username and passwd, and the mobileToken, the same field
 * MobileLoginResult carries back. get and put expose the four fields by schema position for Avro's
 * writer and reader, and the public getters and setters work on the same fields.
 */
package com.bradenia.portal.ipc.api;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class MobileInfoForBridge extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * A mobile's login, which the bridge passes on to the gateway gid names.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"MobileInfoForBridge\",\"namespace\":\"com.bradenia.portal.ipc.api\",\"fields\":[{\"name\":\"gid\",\"type\":\"long\"},{\"name\":\"username\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"passwd\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"mobileToken\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * Primitive long: the record holds 0 until set, and getGid boxes it, so it is never null.
   */
  @Deprecated public long gid;
  @Deprecated public java.lang.String username;
  /**
   * Held and written as a plain Avro string, exactly as the caller sets it.
   */
  @Deprecated public java.lang.String passwd;
  @Deprecated public java.lang.String mobileToken;

  public MobileInfoForBridge() {}

  /**
   * Argument order follows the schema; a null gid throws NullPointerException when unboxed.
   */
  public MobileInfoForBridge(java.lang.Long gid, java.lang.String username, java.lang.String passwd, java.lang.String mobileToken) {
    this.gid = gid;
    this.username = username;
    this.passwd = passwd;
    this.mobileToken = mobileToken;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    // Positions 0 to 3 are gid, username, passwd and mobileToken; any other index throws
    // AvroRuntimeException.
    switch (field$) {
    case 0: return gid;
    case 1: return username;
    case 2: return passwd;
    case 3: return mobileToken;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // A non-Long value throws ClassCastException, and null throws NullPointerException, since gid
    // cannot hold null.
    case 0: gid = (java.lang.Long)value$; break;
    case 1: username = (java.lang.String)value$; break;
    case 2: passwd = (java.lang.String)value$; break;
    case 3: mobileToken = (java.lang.String)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  public java.lang.Long getGid() {
    return gid;
  }

  public void setGid(java.lang.Long value) {
    this.gid = value;
  }

  public java.lang.String getUsername() {
    return username;
  }

  public void setUsername(java.lang.String value) {
    this.username = value;
  }

  public java.lang.String getPasswd() {
    return passwd;
  }

  public void setPasswd(java.lang.String value) {
    this.passwd = value;
  }

  public java.lang.String getMobileToken() {
    return mobileToken;
  }

  public void setMobileToken(java.lang.String value) {
    this.mobileToken = value;
  }
}
