/*
 * Computes a six-digit time-based code. The hex seed stored in the given preferences keys an
 * HMAC-SHA1 over the count of 30-second steps since the epoch, and the digest is cut down by
 * dynamic truncation. One shared instance is handed out and keeps no state, so each call reads the
 * seed afresh.
 */
package com.veldanex.safeway.authenticator;

import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Generates the time-based one-time passwords (RFC 6238) from the stored seed.
 */
public class OTPProvider {

  private static final int TIME_STEP = 30;
  private static final OTPProvider provider = new OTPProvider();

  public static OTPProvider getProvider() {
    return provider;
  }

  /**
   * Returns the OTP of the current 30-second step, keyed by the 'seed' setting (hex).
   */
  public String generateTOTP(SharedPreferences settings)
      throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] key;
    try {
      // An odd length or a non-hex character makes decodeHex fail, and that failure is rethrown as
      // InvalidKeyException.
      key = Hex.decodeHex(settings.getString("seed", "").toCharArray());
    } catch (DecoderException e) {
      throw new InvalidKeyException(e);
    }
    // For example, 59 s after the epoch gives step 59 / 30 = 1, which is then hashed as an 8-byte
    // big-endian counter.
    long step = System.currentTimeMillis() / 1000 / TIME_STEP;
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
    // The low four bits give an offset of 0–15, so offset + 3 stays inside the 20-byte digest; the
    // 0x7f mask keeps the value non-negative.
    int offset = hash[hash.length - 1] & 0xf;
    int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
        | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
    // Zero-padded, e.g. 1234 becomes 001234.
    return String.format("%06d", binary % 1000000);
  }
}
