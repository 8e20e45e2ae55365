/*
 * Picks an Avro client transceiver or server implementation from a URI's scheme. "http" maps to
 * the HTTP classes and "avro" to the SASL socket classes. Any other scheme, including a missing
 * one, raises IOException.
 */
package org.apache.avro.ipc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

public class Ipc {

  private Ipc() {} // Utility class (cannot instantiate)
	  
  
  // FIXME 目前只能支持http avro的Client TODO
  public static Transceiver createTransceiver(URI uri) throws IOException {
	  Transceiver transceiver =null;
	    if ("http".equals(uri.getScheme())) {
	    	transceiver = new HttpTransceiver(uri.toURL());
	    } else if ("avro".equals(uri.getScheme())) {				
	    	// Scheme matching is case-sensitive, and a URI without a port passes -1 here.
	    	transceiver = new SaslSocketTransceiver(new InetSocketAddress(uri.getHost(), uri.getPort()));
	    } else {
	        throw new IOException("unknown uri scheme: " + uri);
	    }
	    return transceiver;
  }
	  
  // FIXME 目前只能支持http avro的Server TODO
  public static Server createServer(Responder responder, URI uri)throws IOException {
	  Server server = null;
	    if ("http".equals(uri.getScheme())) {
	    	// The HTTP server gets only the port, so the URI's host does not choose the bind
	    	// address.
	    	server = new HttpServer(responder, uri.getPort());
	    } else if ("avro".equals(uri.getScheme())) {
	    	server = new SaslSocketServer(responder, new InetSocketAddress(uri.getHost(), uri.getPort()));
	    } else {
	        throw new IOException("unknown uri scheme: " + uri);
	    }
	    return server;
  }
}
