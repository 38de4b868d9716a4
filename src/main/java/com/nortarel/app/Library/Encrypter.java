package com.nortarel.app.Library;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts downloaded files with AES (CBC, PKCS5 padding) and decrypts them for reading. The AES
 * key is the SHA-256 digest of the secret key string, so any string works, but the same string
 * must be given to decrypt. An encrypted file is a random 16-byte IV followed by the cipher text.
 *
 * The boolean of both methods says where the result goes: false writes it over the given file,
 * true writes it to the "cachez" folder beside the given file (e.g. ".../downloads/cachez/12.pdf"),
 * so the copy stays in the same private folder, leaving the given file as it is.
 */
public class Encrypter {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String CACHE_FOLDER = "cachez";

    /**
     * Encrypts filePath. In the cache folder the result keeps the file's name.
     */
    public void encryptFile(String secretKey, String filePath, boolean toCache) throws IOException, GeneralSecurityException {
        File source = new File(filePath);
        File target = toCache ? new File(getCacheFolder(source), source.getName()) : source;

        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(secretKey), new IvParameterSpec(iv));

        File temp = new File(target.getPath() + ".tmp");
        InputStream input = new FileInputStream(source);
        OutputStream output = new FileOutputStream(temp);
        try {
            output.write(iv);
            output = new CipherOutputStream(output, cipher);
            copy(input, output);
        } finally {
            input.close();
            output.close();
        }
        replace(temp, target);
    }

    /**
     * Decrypts filePath, a file written by encryptFile. In the cache folder the result is named
     * after id with the file's extension, e.g. id "12" and ".../downloads/12.pdf" give
     * ".../downloads/cachez/12.pdf". Failures are only printed: the caller then finds no readable file.
     */
    public void decryptFile(String secretKey, String id, String filePath, boolean toCache) {
        try {
            File source = new File(filePath);
            File target = toCache ? new File(getCacheFolder(source), id + filePath.substring(filePath.lastIndexOf('.'))) : source;

            File temp = new File(target.getPath() + ".tmp");
            InputStream input = new FileInputStream(source);
            OutputStream output = new FileOutputStream(temp);
            try {
                byte[] iv = new byte[IV_LENGTH];
                int read = 0;
                while (read < IV_LENGTH) {
                    int count = input.read(iv, read, IV_LENGTH - read);
                    if (count == -1)
                        throw new IOException("Not an encrypted file: " + filePath);
                    read += count;
                }
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, getKey(secretKey), new IvParameterSpec(iv));
                input = new CipherInputStream(input, cipher);
                copy(input, output);
            } finally {
                input.close();
                output.close();
            }
            replace(temp, target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File getCacheFolder(File source) {
        File folder = new File(source.getParentFile(), CACHE_FOLDER);
        folder.mkdirs();
        return folder;
    }

    private SecretKeySpec getKey(String secretKey) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] data = new byte[4096];
        int count;
        while ((count = input.read(data)) != -1) {
            output.write(data, 0, count);
        }
    }

    // The result is written to a temporary file first, so a file can be replaced by its own
    // encrypted or decrypted form.
    private void replace(File temp, File target) throws IOException {
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Cannot write " + target);
        }
    }
}
