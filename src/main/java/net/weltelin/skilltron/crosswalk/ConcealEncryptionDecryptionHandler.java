/*
 * Encrypts a byte array into a file and decrypts such a file back into bytes using Facebook
 * Conceal. The constructor builds one KeyChain and one Crypto, and both methods share them. Both
 * methods pass the same entity "1", which Conceal binds to the ciphertext, so changing it on only
 * one side would make decryption fail. Errors are printed and reported as false or null instead of
 * being thrown.
 */
package net.weltelin.skilltron.crosswalk;

import android.content.Context;
import android.util.Log;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Encryption and decryption via Conceal
 */
public class ConcealEncryptionDecryptionHandler {

    private Context mContext;

    //instance of the Crypto class that will be used to perform encryption and decryption
    private Crypto crypto;


    /**
     * Builds the key chain and the 256-bit Crypto once, so every encrypt and decrypt call on this
     * instance uses the same keys.
     */
    public ConcealEncryptionDecryptionHandler(Context context) {
        mContext = context;

        //instance of KeyChain class that manages keys used to encrypt the data
        KeyChain keyChain = new KeyChain() {
            @Override
            public byte[] getCipherKey() throws KeyChainException {
                String cipherKey = "CIPHER_KEY_PLACEHOLDER_32_BYTES_";
                return cipherKey.getBytes();
            }

            @Override
            public byte[] getMacKey() throws KeyChainException {
                return new byte[2];
            }

            //Initialization vector
            @Override
            public byte[] getNewIV() throws KeyChainException {
                // Each call fills 12 new random bytes, so encrypting the same data twice produces
                // different files.
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                return iv;
            }

            @Override
            public void destroyKeys() {

            }
        };

        //Initializing Crypto object
        crypto = new Crypto(keyChain, new SystemNativeCryptoLibrary(), CryptoConfig.KEY_256);
    }

    /**
     * Encryptor
     *
     * @param filePath: output file to be encrypted
     * @param data:     file data to be encrypted
     * @return whether the whole file was written
     */
    public boolean encryptFile(String filePath, byte[] data) {

        // Logs the target path under the tag "Encryption" before any work, so failed calls still
        // leave a trace.
        Log.d("Encryption", filePath);

        // Resources close in reverse order. The cipher stream closes first and writes its closing
        // data into the buffered file stream, which is then flushed and closed.
        try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(filePath));
             OutputStream encryptedOutputStream = crypto.getCipherOutputStream(fileOutputStream, Entity.create("1"))) {

            InputStream inputStream = new ByteArrayInputStream(data);

            // Copies data in 1024-byte chunks into a buffer that ends up holding the same bytes as
            // data. For example, 2500 bytes are read as 1024, 1024 and 452.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int count = -1 ;
            byte[] buffer = new byte[1024] ;
            while ((count = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer , 0 , count);
            }

            // The whole plaintext is written in one call. An exception here or while closing skips
            // the return and ends in false.
            encryptedOutputStream.write(byteArrayOutputStream.toByteArray());
            // Counts once the streams have closed too, which writes the file's end.
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        }
        // Reached only through a caught exception. A partly written file is not removed.
        return false;
    }

    /**
     * Decryptor
     *
     * @param filePath: encrypted file whose content is to be decrypted.
     * @return the decrypted content, or null if decryption failed
     */
    public byte[] decryptFile(String filePath) {
        // Stays null unless the whole file is read, which is how callers tell failure from an
        // empty result.
        byte[] byteContent = null;
        Log.d("Decryption", filePath);
        File encryptedFile = new File(filePath);
        // The cipher stream wraps the file stream and is closed before it.
        try (FileInputStream fileInputStream = new FileInputStream(encryptedFile);
             InputStream decryptedInputStream = crypto.getCipherInputStream(fileInputStream, Entity.create("1"))) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int count = -1 ;
            int total = 0;
            byte[] buffer = new byte[1024] ;
            // An integrity failure raised while reading ends in the IOException catch, leaving the
            // result null.
            while ((count = decryptedInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer , 0 , count);
                total += count;
                // Logs the running count of decrypted bytes after each chunk, for example 1024,
                // 2048, 2500 for 2500 bytes.
                Log.d("Input file size", String.valueOf(total));
            }

            Log.d("Output Stream size", String.valueOf(byteArrayOutputStream.size()));

            // Assigned only after the loop reaches end of stream.
            byteContent = byteArrayOutputStream.toByteArray();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteContent;
    }

}
