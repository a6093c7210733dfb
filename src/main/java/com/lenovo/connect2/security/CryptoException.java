/*
 * Checked exception that carries the underlying failure from AesSic as its cause.
 */
package com.lenovo.connect2.security;

public class CryptoException extends Exception {
    public CryptoException(Throwable cause) {
        super(cause);
    }
}
