/*
 * Avro error type that both of RouterProtocol's login calls declare. Extending
 * SpecificExceptionBase lets it be thrown as a Java exception on the router side and rethrown to
 * the caller. get and put give Avro's writer and reader its errorCode and description by schema
 * position.
 */
package com.bradenia.router.ipc.proto;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class ServiceException extends org.apache.avro.specific.SpecificExceptionBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * The router's declared error: errorCode is one of the PacketUtil.REQUEST_* codes.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"error\",\"name\":\"ServiceException\",\"namespace\":\"com.bradenia.router.ipc.proto\",\"fields\":[{\"name\":\"errorCode\",\"type\":\"int\"},{\"name\":\"description\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * Primitive int, so an exception built with the no-argument constructor reports 0 until
   * errorCode is set.
   */
  @Deprecated public int errorCode;
  @Deprecated public java.lang.String description;

  /**
   * Only a no-argument constructor exists; errorCode and description are filled in afterwards
   * through the setters or put.
   */
  public ServiceException() {
    super();
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return errorCode;
    case 1: return description;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // null or a non-Integer value throws, since errorCode is a primitive int.
    case 0: errorCode = (java.lang.Integer)value$; break;
    case 1: description = (java.lang.String)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  public java.lang.Integer getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(java.lang.Integer value) {
    this.errorCode = value;
  }

  public java.lang.String getDescription() {
    return description;
  }

  public void setDescription(java.lang.String value) {
    this.description = value;
  }
}
