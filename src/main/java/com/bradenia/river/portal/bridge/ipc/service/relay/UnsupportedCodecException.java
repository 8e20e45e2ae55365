/*
 * Unchecked error RelayCodec raises for any relay version other than 1.
 */
package com.bradenia.river.portal.bridge.ipc.service.relay;

public class UnsupportedCodecException extends RuntimeException {
    private static final long serialVersionUID = -2555990129220586767L;

}
