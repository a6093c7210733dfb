/*
 * Encrypts and decrypts byte arrays with AES in CTR mode without padding, using a 32-byte key and
 * a 16-byte IV fixed at construction. Every call creates and initializes a new Cipher from the
 * stored key and IV. Each call therefore starts its counter at that IV, and output length equals
 * input length. Encryption and decryption apply the same keystream. The buffer variants write into
 * a caller array and return the byte count.
 */
package com.lenovo.connect2.security;

import com.google.common.base.Preconditions;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesSic {

    public static final String ALGORITHM_NAME = "AES/CTR/NoPadding";
    public static final int KEY_LENGTH = 32;
    public static final int IV_LENGTH = 16;

    /**
     * Set once by the constructor and read by every encrypt and decrypt call.
     */
    SecretKey secretKey;
    IvParameterSpec ivParameterSpec;

    /**
     * Uses a new zero-filled 16-byte array as the IV.
     */
    public AesSic(byte[] key) throws CryptoException {
        this(key, new byte[IV_LENGTH]);
    }

    public AesSic(byte[] key, byte[] iv) throws CryptoException {
        // These checks run outside the try, so a null throws NullPointerException and a wrong
        // length throws IllegalArgumentException, not CryptoException.
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(key.length == KEY_LENGTH);
        Preconditions.checkNotNull(iv);
        Preconditions.checkArgument(iv.length == IV_LENGTH);
        try {
            secretKey = new SecretKeySpec(key, "AES");
            ivParameterSpec = new IvParameterSpec(iv);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public byte[] encrypt(byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
    /**
     * Returns the bytes written, equal to data.length in this mode. encryptedDataBuffer needs that
     * much room from index 0, or the failure comes back wrapped in CryptoException.
     */
    public int encrypt(byte[] data,byte[] encryptedDataBuffer) throws CryptoException{
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            return cipher.doFinal(data,0,data.length,encryptedDataBuffer,0);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public byte[] decrypt(byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
            // The counter restarts at the IV on each call, so a ciphertext must be decrypted in
            // one call from its first byte.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public int decrypt(byte[] data,byte[] decryptDataBuffer) throws CryptoException{
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            return cipher.doFinal(data,0,data.length,decryptDataBuffer,0);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

}
