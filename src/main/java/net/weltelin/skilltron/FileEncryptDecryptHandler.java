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
import javax.crypto.CipherOutputStream;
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
     * Encrypts the bytes of in into out, in place when both are the same file. The bytes are
     * streamed through the cipher into a temporary file beside out, which then takes out's place,
     * so large files need little memory. A failure is logged and leaves the file as it was.
     */
    public static void encrypt(String key, File in, File out) {
        File temporary = new File(out.getPath() + ".encrypting");
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);

            InputStream input = new FileInputStream(in);
            OutputStream file = new FileOutputStream(temporary);
            file.write(iv);
            OutputStream output = new CipherOutputStream(file, cipher);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            input.close();
            output.close();

            if (!temporary.renameTo(out)) {
                throw new IOException("Could not replace " + out);
            }
        } catch (Exception e) {
            Log.e(TAG, "Encryption failed for " + in, e);
            temporary.delete();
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
