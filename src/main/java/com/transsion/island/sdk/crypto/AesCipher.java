package com.transsion.island.sdk.crypto;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

  public final IvParameterSpec iv;
  public final SecretKeySpec key;

  /**
   * Create an AesCipher instance.
   *
   * @param dynamicKey The key string. Its first 16 characters are used as the AES key
   *                   and its last 16 characters as the IV.
   */
  public AesCipher(String dynamicKey) {
    // The key is the first 16 characters and the IV the last 16. The two overlap when the string
    // is shorter than 32, and fewer than 16 characters throws here.
    int keyLength = dynamicKey.length();
    String keySpec = dynamicKey.substring(0, 16);
    String ivSpec = dynamicKey.substring(keyLength - 16, keyLength);
    key = new SecretKeySpec(keySpec.getBytes(StandardCharsets.UTF_8), "AES");
    iv = new IvParameterSpec(ivSpec.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Decrypt an encrypted string using AES.
   *
   * @param encryptText The encrypted string to decrypt.
   * @return The decrypted string, or an empty string if an error occurs.
   */
  public final String decrypt(String encryptText) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);
      byte[] encryptBytes = Base64.decode(encryptText, Base64.DEFAULT);
      byte[] result = cipher.doFinal(encryptBytes);
      return new String(result);
    } catch (Exception e) {
      Log.println(Log.WARN, "AESEncrpyt", "decrypt " + e);
      e.printStackTrace();
      // Any failure, such as bad Base64, a wrong key or bad padding, returns "". Callers cannot
      // tell this apart from an empty plaintext.
      return "";
    }
  }
}
