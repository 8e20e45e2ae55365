/*
 * Avro enum for the bridge's answer to gatwaylogin; Avro writes it as the symbol's index in
 * SCHEMA$, so SUCCESS goes out as 0 and FAILURE as 1.
 */
package com.bradenia.portal.ipc.api;

@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public enum LoginResultFromBridge { 
  SUCCESS, FAILURE  ;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"enum\",\"name\":\"LoginResultFromBridge\",\"namespace\":\"com.bradenia.portal.ipc.api\",\"symbols\":[\"SUCCESS\",\"FAILURE\"]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
}
