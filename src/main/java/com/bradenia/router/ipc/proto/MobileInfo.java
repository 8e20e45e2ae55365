package com.bradenia.router.ipc.proto;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class MobileInfo extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * A mobile's login request to the router: the gid of the gateway it wants to reach.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"MobileInfo\",\"namespace\":\"com.bradenia.router.ipc.proto\",\"fields\":[{\"name\":\"gid\",\"type\":\"long\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  @Deprecated public long gid;

  public MobileInfo() {}

  public MobileInfo(java.lang.Long gid) {
    this.gid = gid;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return gid;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: gid = (java.lang.Long)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  public java.lang.Long getGid() {
    return gid;
  }

  public void setGid(java.lang.Long value) {
    this.gid = value;
  }
}
