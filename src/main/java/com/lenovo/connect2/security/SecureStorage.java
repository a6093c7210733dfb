/*
 * Keeps password strings as encrypted files, one per key, under a root directory given at
 * construction. The constructor fills fixed-length key and IV buffers once, and each save or load
 * builds a new AesSic from them, so both directions use the same key and IV. Saving encodes the
 * password as UTF-8, encrypts it and replaces the file; loading reads the whole file, decrypts it
 * and decodes UTF-8.
 */
package com.lenovo.connect2.security;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.lenovo.connect2.util.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class SecureStorage {
    /* Only the first 32 bytes of KEY and the first 16 bytes of IV are used */
    private static final String KEY = "PLACEHOLDER_KEY_PLACEHOLDER_KEY_";
    private static final String IV = "PLACEHOLDER_IV__";

    private String rootPath;
    private byte[] keyBytesBuffer;
    private byte[] ivBytesBuffer;

    /**
     * Throws IndexOutOfBoundsException if KEY or IV encode to fewer bytes than the AesSic lengths,
     * because arraycopy copies exactly the buffer length.
     */
    SecureStorage(String rootPath) {
        this.rootPath = rootPath;

        this.keyBytesBuffer = new byte[AesSic.KEY_LENGTH];
        System.arraycopy(KEY.getBytes(Charsets.UTF_8), 0, this.keyBytesBuffer, 0, this.keyBytesBuffer.length);

        this.ivBytesBuffer = new byte[AesSic.IV_LENGTH];
        System.arraycopy(IV.getBytes(Charsets.UTF_8), 0, this.ivBytesBuffer, 0, this.ivBytesBuffer.length);
    }

    /**
     * The argument checks sit outside the try, so a null or empty key raises NullPointerException
     * or IllegalArgumentException rather than CryptoException.
     */
    String loadPassword(String key) throws CryptoException {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(key.length() > 0);

        try {
            byte[] encrypted = this.loadBytes(Path.combine(this.rootPath, key));

            byte[] passwordBytes = new AesSic(this.keyBytesBuffer, this.ivBytesBuffer).decrypt(encrypted);

            return new String(passwordBytes, Charsets.UTF_8);
        } catch (Exception e) {
            // Every failure inside the try, including a missing file or a decrypt error, reaches
            // the caller as CryptoException.
            throw new CryptoException(e);
        }
    }

    void savePassword(String key, String password) throws CryptoException {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(key.length() > 0);
        Preconditions.checkNotNull(password);
        // An empty password is rejected, so savePassword never encrypts an empty byte array.
        Preconditions.checkArgument(password.length() > 0);

        try {
            byte[] passwordBytes = password.getBytes(Charsets.UTF_8);

            byte[] encrypted = new AesSic(this.keyBytesBuffer, this.ivBytesBuffer).encrypt(passwordBytes);

            this.saveBytes(Path.combine(this.rootPath, key), encrypted);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    private byte[] loadBytes(String filePath) throws IOException {
        File file = new File(filePath);

        // Directories and absent paths both fail here, and loadPassword reports this as
        // CryptoException.
        if (!file.isFile()) { throw new FileNotFoundException(filePath); }

        byte[] data = new byte[(int)file.length()];

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            stream.read(data);
        } finally {
            if (stream != null) { try { stream.close(); } catch (Exception e) { } }
        }

        return data;
    }


    private void saveBytes(String filePath, byte[] data) throws IOException {
        File file = new File(filePath);

        // Any old file is deleted first and createNewFile must then succeed, so a failed delete or
        // create stops before anything is written.
        if (file.isFile()) {
            if (!file.delete()) {
                throw new IOException();
            }
        }

        if (!file.createNewFile()) {
            throw new IOException();
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(data);
        } finally {
            // Close errors are ignored, while a write error still propagates after the stream is
            // closed.
            if (stream != null) { try { stream.close(); } catch (Exception e) { } }
        }
    }
}
