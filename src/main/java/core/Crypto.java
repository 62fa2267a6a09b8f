package core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Enciphers the passwords and API secrets kept in the connection profiles and settings, so they
 * are not stored as plain text. AES-GCM with a key fixed in the program; the stored form is Base64
 * of a random 12-byte nonce followed by the cipher text.
 */
public class Crypto {
  private static final int NONCE = 12;
  private static final SecretKeySpec KEY = makeKey();

  private static SecretKeySpec makeKey() {
    try {
      byte[] k = MessageDigest.getInstance("SHA-256").digest("melsanex.platform.profile-store".getBytes(StandardCharsets.UTF_8));
      return new SecretKeySpec(Arrays.copyOf(k, 16), "AES");
    }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  /** Null and empty text come back as they are. */
  public static String encrypt(String text) {
    if (text == null || text.isEmpty()) return text;
    try {
      byte[] nonce = new byte[NONCE];
      new SecureRandom().nextBytes(nonce);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, nonce));
      byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
      byte[] out = new byte[NONCE + enc.length];
      System.arraycopy(nonce, 0, out, 0, NONCE);
      System.arraycopy(enc, 0, out, NONCE, enc.length);
      return Base64.getEncoder().encodeToString(out);
    }
    catch (GeneralSecurityException e) { throw new IllegalStateException("encrypt failed", e); }
  }

  /**
   * Null and empty text come back as they are; text that is not in the enciphered form (e.g. a
   * value stored before it was enciphered) is returned unchanged.
   */
  public static String decrypt(String text) {
    if (text == null || text.isEmpty()) return text;
    try {
      byte[] in = Base64.getDecoder().decode(text);
      if (in.length <= NONCE) return text;
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, in, 0, NONCE));
      return new String(c.doFinal(in, NONCE, in.length - NONCE), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException | GeneralSecurityException e) { return text; }
  }
}
