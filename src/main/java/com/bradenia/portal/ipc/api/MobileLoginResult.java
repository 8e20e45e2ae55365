/*
 * Avro specific record for the gateway's verdict on a mobile login: the mobileToken it answers and
 * whether the login succeeded. Besides the public fields, the setters and the positional get and
 * put that Avro's writer and reader use, it offers a Builder. The Builder checks each value
 * against SCHEMA$ and tracks which fields were set.
 */
package com.bradenia.portal.ipc.api;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class MobileLoginResult extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * The gateway's verdict on a mobile's login, sent back to the bridge by accountVerification.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"MobileLoginResult\",\"namespace\":\"com.bradenia.portal.ipc.api\",\"fields\":[{\"name\":\"mobileToken\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"success\",\"type\":\"boolean\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  @Deprecated public java.lang.String mobileToken;
  /**
   * Primitive boolean, so an unset record reads false and getSuccess never returns null.
   */
  @Deprecated public boolean success;

  public MobileLoginResult() {}

  /**
   * A null success throws NullPointerException when unboxed.
   */
  public MobileLoginResult(java.lang.String mobileToken, java.lang.Boolean success) {
    this.mobileToken = mobileToken;
    this.success = success;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return mobileToken;
    case 1: return success;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: mobileToken = (java.lang.String)value$; break;
    // Cast then unboxed: null or a non-Boolean value throws.
    case 1: success = (java.lang.Boolean)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  public java.lang.String getMobileToken() {
    return mobileToken;
  }

  public void setMobileToken(java.lang.String value) {
    this.mobileToken = value;
  }

  public java.lang.Boolean getSuccess() {
    return success;
  }

  public void setSuccess(java.lang.Boolean value) {
    this.success = value;
  }

  /** Creates a new MobileLoginResult RecordBuilder */
  public static com.bradenia.portal.ipc.api.MobileLoginResult.Builder newBuilder() {
    // The Builder's constructor is private, so this is the only way to get one.
    return new com.bradenia.portal.ipc.api.MobileLoginResult.Builder();
  }

  /**
   * RecordBuilder for MobileLoginResult instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<MobileLoginResult>
    implements org.apache.avro.data.RecordBuilder<MobileLoginResult> {

    private java.lang.String mobileToken;
    /**
     * The builder's own copies; build moves them into a fresh record only for fields flagged as
     * set.
     */
    private boolean success;

    private Builder() {
      super(com.bradenia.portal.ipc.api.MobileLoginResult.SCHEMA$);
    }

    public com.bradenia.portal.ipc.api.MobileLoginResult.Builder setMobileToken(java.lang.String value) {
      // Checks the value against field 0's schema, a plain string with no default, so null is
      // rejected with AvroRuntimeException.
      validate(fields()[0], value);
      this.mobileToken = value;
      // Marks mobileToken as set, which makes build use this value instead of looking up a
      // default.
      fieldSetFlags()[0] = true;
      return this; 
    }

    public com.bradenia.portal.ipc.api.MobileLoginResult.Builder setSuccess(boolean value) {
      // A primitive boolean is boxed for the check and is never null, so it always passes.
      validate(fields()[1], value);
      this.success = value;
      fieldSetFlags()[1] = true;
      return this; 
    }

    @Override
    public MobileLoginResult build() {
      try {
        MobileLoginResult record = new MobileLoginResult();
        // Neither field has a schema default, so building with one unset throws.
        record.mobileToken = fieldSetFlags()[0] ? this.mobileToken : (java.lang.String) defaultValue(fields()[0]);
        record.success = fieldSetFlags()[1] ? this.success : (java.lang.Boolean) defaultValue(fields()[1]);
        return record;
      } catch (Exception e) {
        // Wraps any failure, such as the missing default for an unset field, in
        // AvroRuntimeException with the original as cause.
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }
}
