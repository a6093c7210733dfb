/*
 * Derives raw key bytes from a passphrase with PBKDF2 over HMAC-SHA1.
 */
package com.lenovo.connect2.security;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.androidannotations.annotations.EBean;

@EBean
public class SecurityManager {

    /**
     * Returns keySizeInBits/8 bytes; e.g. 256 gives the 32 bytes AesSic requires. Equal
     * passphrase, salt and count always give equal keys, and a null passphrase throws
     * NullPointerException.
     */
    public static byte[] generateKey(String passphrase, byte[] salt, int iterationCount, int keySizeInBits)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory f = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec ks = new PBEKeySpec(passphrase.toCharArray(), salt, iterationCount, keySizeInBits);
        return f.generateSecret(ks).getEncoded();
    }

}
