package com.bradenia.portal.ipc.api;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class ServiceMessage extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Field positions 0 (serviceId) and 1 (servicePack) come from the order in this schema. get, put
   * and the Builder's fields()[0] and fields()[1] rely on that order, so reordering the schema
   * fields breaks all of them.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"ServiceMessage\",\"namespace\":\"com.eastsoft.portal.ipc.api\",\"fields\":[{\"name\":\"serviceId\",\"type\":\"int\"},{\"name\":\"servicePack\",\"type\":\"bytes\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * This is a primitive int, so a record made with the no-arg constructor holds 0 here, not a
   * schema default.
   */
  @Deprecated public int serviceId;
  @Deprecated public java.nio.ByteBuffer servicePack;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use {@link #newBuilder()}.
   */
  public ServiceMessage() {}

  /**
   * All-args constructor.
   */
  public ServiceMessage(java.lang.Integer serviceId, java.nio.ByteBuffer servicePack) {
    // Unboxing a null serviceId throws NullPointerException.
    this.serviceId = serviceId;
    this.servicePack = servicePack;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return serviceId;
    case 1: return servicePack;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call. 
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // A null value throws NullPointerException on unboxing, and a non-Integer value throws
    // ClassCastException.
    case 0: serviceId = (java.lang.Integer)value$; break;
    case 1: servicePack = (java.nio.ByteBuffer)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'serviceId' field.
   */
  public java.lang.Integer getServiceId() {
    return serviceId;
  }

  /**
   * Sets the value of the 'serviceId' field.
   * @param value the value to set.
   */
  public void setServiceId(java.lang.Integer value) {
    this.serviceId = value;
  }

  /**
   * Gets the value of the 'servicePack' field.
   */
  public java.nio.ByteBuffer getServicePack() {
    // Returns the stored buffer itself, so reading it moves the position the record holds.
    return servicePack;
  }

  /**
   * Sets the value of the 'servicePack' field.
   * @param value the value to set.
   */
  public void setServicePack(java.nio.ByteBuffer value) {
    this.servicePack = value;
  }

  /**
   * Creates a new ServiceMessage RecordBuilder.
   * @return A new ServiceMessage RecordBuilder
   */
  public static com.bradenia.portal.ipc.api.ServiceMessage.Builder newBuilder() {
    return new com.bradenia.portal.ipc.api.ServiceMessage.Builder();
  }
  
  /**
   * Creates a new ServiceMessage RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new ServiceMessage RecordBuilder
   */
  public static com.bradenia.portal.ipc.api.ServiceMessage.Builder newBuilder(com.bradenia.portal.ipc.api.ServiceMessage.Builder other) {
    return new com.bradenia.portal.ipc.api.ServiceMessage.Builder(other);
  }
  
  /**
   * Creates a new ServiceMessage RecordBuilder by copying an existing ServiceMessage instance.
   * @param other The existing instance to copy.
   * @return A new ServiceMessage RecordBuilder
   */
  public static com.bradenia.portal.ipc.api.ServiceMessage.Builder newBuilder(com.bradenia.portal.ipc.api.ServiceMessage other) {
    return new com.bradenia.portal.ipc.api.ServiceMessage.Builder(other);
  }
  
  /**
   * RecordBuilder for ServiceMessage instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<ServiceMessage>
    implements org.apache.avro.data.RecordBuilder<ServiceMessage> {

    private int serviceId;
    private java.nio.ByteBuffer servicePack;

    /** Creates a new Builder */
    private Builder() {
      super(com.bradenia.portal.ipc.api.ServiceMessage.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(com.bradenia.portal.ipc.api.ServiceMessage.Builder other) {
      super(other);
      // The flag is set whenever the value is valid, not copied from other's flag. A serviceId
      // cleared on other is still copied here and marked as set.
      if (isValidValue(fields()[0], other.serviceId)) {
        // deepCopy gives this builder its own value, so later changes to other do not reach it.
        this.serviceId = data().deepCopy(fields()[0].schema(), other.serviceId);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.servicePack)) {
        this.servicePack = data().deepCopy(fields()[1].schema(), other.servicePack);
        fieldSetFlags()[1] = true;
      }
    }
    
    /** Creates a Builder by copying an existing ServiceMessage instance */
    private Builder(com.bradenia.portal.ipc.api.ServiceMessage other) {
            // Copying from a record starts from the bare schema, because a record carries no
            // set-flags.
            super(com.bradenia.portal.ipc.api.ServiceMessage.SCHEMA$);
      if (isValidValue(fields()[0], other.serviceId)) {
        this.serviceId = data().deepCopy(fields()[0].schema(), other.serviceId);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.servicePack)) {
        this.servicePack = data().deepCopy(fields()[1].schema(), other.servicePack);
        fieldSetFlags()[1] = true;
      }
    }

    /**
      * Gets the value of the 'serviceId' field.
      * @return The value.
      */
    public java.lang.Integer getServiceId() {
      return serviceId;
    }

    /**
      * Sets the value of the 'serviceId' field.
      * @param value The value of 'serviceId'.
      * @return This builder.
      */
    public com.bradenia.portal.ipc.api.ServiceMessage.Builder setServiceId(int value) {
      validate(fields()[0], value);
      this.serviceId = value;
      fieldSetFlags()[0] = true;
      return this; 
    }

    /**
      * Checks whether the 'serviceId' field has been set.
      * @return True if the 'serviceId' field has been set, false otherwise.
      */
    public boolean hasServiceId() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'serviceId' field.
      * @return This builder.
      */
    public com.bradenia.portal.ipc.api.ServiceMessage.Builder clearServiceId() {
      // Only the flag is cleared and the old int stays. build then asks for the schema default,
      // which this schema does not declare.
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'servicePack' field.
      * @return The value.
      */
    public java.nio.ByteBuffer getServicePack() {
      return servicePack;
    }

    /**
      * Sets the value of the 'servicePack' field.
      * @param value The value of 'servicePack'.
      * @return This builder.
      */
    public com.bradenia.portal.ipc.api.ServiceMessage.Builder setServicePack(java.nio.ByteBuffer value) {
      validate(fields()[1], value);
      this.servicePack = value;
      fieldSetFlags()[1] = true;
      return this; 
    }

    /**
      * Checks whether the 'servicePack' field has been set.
      * @return True if the 'servicePack' field has been set, false otherwise.
      */
    public boolean hasServicePack() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'servicePack' field.
      * @return This builder.
      */
    public com.bradenia.portal.ipc.api.ServiceMessage.Builder clearServicePack() {
      // Unlike serviceId, the buffer is dropped here as well as unflagged.
      servicePack = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    @Override
    public ServiceMessage build() {
      try {
        ServiceMessage record = new ServiceMessage();
        // An unset field falls back to the schema default. Neither field declares one, so building
        // with either field unset throws.
        record.serviceId = fieldSetFlags()[0] ? this.serviceId : (java.lang.Integer) defaultValue(fields()[0]);
        record.servicePack = fieldSetFlags()[1] ? this.servicePack : (java.nio.ByteBuffer) defaultValue(fields()[1]);
        return record;
      } catch (Exception e) {
        // Any failure, including a missing default, surfaces as an unchecked AvroRuntimeException.
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }
}
