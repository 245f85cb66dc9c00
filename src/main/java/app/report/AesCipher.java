/*
 * Wraps one AES key in two ciphers that are built once in the constructor, one for encrypting and
 * one for decrypting. Both use AES/CBC/PKCS5Padding with the same fixed IV from DeviceUtils. Each
 * public method makes a single doFinal call on its cipher and returns the result. It returns null
 * if construction failed or the call threw; errors are only logged.
 */
package app.report;

import android.util.Log;

import config.DeviceUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private Cipher encryptor;
    private Cipher decryptor;

    /**
     * If the key length is not a valid AES size, or init throws, both ciphers stay null and every
     * later call returns null instead of throwing.
     */
    public AesCipher(byte[] skey) {
        try {
            SecretKeySpec encryptKey = new SecretKeySpec(skey, "AES");
            encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, encryptKey, new IvParameterSpec(DeviceUtils.IV));

            SecretKeySpec decryptKey = new SecretKeySpec(skey, "AES");
            decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, decryptKey, new IvParameterSpec(DeviceUtils.IV));
        } catch (Exception e) {
            Logger2.log.error(Log.getStackTraceString(e));
        }
    }

    public byte[] encryptString(String source) {
        byte[] b = null;
        if (encryptor != null) {
            try {
                // The text is encoded as UTF-8 before encryption, so the bytes from decrypt must
                // be decoded as UTF-8 to get the string back.
                b = encryptor.doFinal(source.getBytes("UTF-8"));
            } catch (Exception e) {
                Logger2.log.error(Log.getStackTraceString(e));
            }
        }
        return b;
    }

    //解密
    public byte[] decrypt(byte[] data) {
        byte[] b = null;
        if (decryptor != null) {
            try {
                // A wrong key or broken padding makes doFinal throw, and the method then returns
                // null.
                b = decryptor.doFinal(data);
            } catch (Exception e) {
                Logger2.log.error(Log.getStackTraceString(e));
            }
        }
        return b;
    }

    //加密
    public byte[] encrypt(byte[] data) {
        byte[] b = null;
        if (encryptor != null) {
            try {
                b = encryptor.doFinal(data);
            } catch (Exception e) {
                Logger2.log.error(Log.getStackTraceString(e));
            }
        }
        return b;
    }

}
