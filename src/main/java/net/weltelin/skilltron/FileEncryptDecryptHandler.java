package net.weltelin.skilltron;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps downloaded files encrypted on disk with AES: the file holds a random IV followed by the
 * cipher text. The key is made from the key string that every downloader passes.
 */
public class FileEncryptDecryptHandler {

    private static final String TAG = "FileEncryptDecrypt";
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * Encrypts the bytes of in into out, in place when both are the same file. A failure is
     * logged and leaves the file as it was.
     */
    public static void encrypt(String key, File in, File out) {
        try {
            byte[] data = new byte[(int) in.length()];
            DataInputStream input = new DataInputStream(new FileInputStream(in));
            input.readFully(data);
            input.close();

            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);

            OutputStream output = new FileOutputStream(out);
            output.write(iv);
            output.write(encrypted);
            output.close();
        } catch (Exception e) {
            Log.e(TAG, "Encryption failed for " + in, e);
        }
    }

    /**
     * A stream of the file's original bytes when mode is Cipher.DECRYPT_MODE.
     */
    public static InputStream decryptFile(int mode, File file) throws IOException, GeneralSecurityException {
        DataInputStream input = new DataInputStream(new FileInputStream(file));
        byte[] iv = new byte[IV_LENGTH];
        input.readFully(iv);
        return new CipherInputStream(input, cipher(mode, KEY, iv));
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
