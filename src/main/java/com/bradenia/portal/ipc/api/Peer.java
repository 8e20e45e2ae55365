/*
 * Avro specific record with a single token field. Avro's writer and reader reach it through get
 * and put at position 0, and the public getter and setter work on the same field.
 */
package com.bradenia.portal.ipc.api;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class Peer extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * A peer the bridge reports offline, known by its mobile token.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Peer\",\"namespace\":\"com.bradenia.portal.ipc.api\",\"fields\":[{\"name\":\"token\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  @Deprecated public java.lang.String token;

  public Peer() {}

  /**
   * token goes straight into the public field, which get(0) and getToken both return.
   */
  public Peer(java.lang.String token) {
    this.token = token;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    // Only index 0 exists; every other index throws AvroRuntimeException.
    switch (field$) {
    case 0: return token;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // A value that is not a String throws ClassCastException.
    case 0: token = (java.lang.String)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  public java.lang.String getToken() {
    return token;
  }

  public void setToken(java.lang.String value) {
    this.token = value;
  }
}
