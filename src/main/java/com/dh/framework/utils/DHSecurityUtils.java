/*
 * Hashing and RSA helpers that log failures through DHException and return a fallback, "" or null,
 * instead of throwing. getMd5 hex-encodes the digest with DHTextUtils; RSAUtils builds a public
 * key from modulus and exponent text and encrypts with it.
 */
package com.dh.framework.utils;

import com.dh.framework.exception.DHException;
import com.dh.logsdk.log.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class DHSecurityUtils {

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String getMd5(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // A null str throws inside the try and ends as "" with a logged stack trace; a 16-byte
            // digest becomes 32 hex characters.
            return DHTextUtils.byteToHexString(md5.digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            new DHException(e).log();
            return "";
        }
    }

    public static class RSAUtils {

        /** The RSA public key of modulus and exponent written in the given radixes, or null. */
        public static PublicKey getPublicKey(String modulus, int modulusRadix, String exponent, int exponentRadix) {
            try {
                // The radixes let callers pass hex or decimal text; for example "10001" read in
                // radix 16 is 65537.
                RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus, modulusRadix),
                        new BigInteger(exponent, exponentRadix));
                return KeyFactory.getInstance("RSA").generatePublic(spec);
            } catch (Exception e) {
                new DHException(e).log();
                return null;
            }
        }

        public static void printPublicKeyInfo(PublicKey publicKey) {
            // Throws ClassCastException for a key that is not RSA, since the cast is outside any
            // try.
            RSAPublicKey key = (RSAPublicKey) publicKey;
            Log.d("RSA modulus bits:" + key.getModulus().bitLength() + ", exponent:" + key.getPublicExponent());
        }

        /** PKCS#1 v1.5 encryption of data with the key, or null when it fails. */
        public static byte[] encryptDataWithPadding(byte[] data, PublicKey publicKey) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                // PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key encrypts at most 245
                // bytes; longer data throws, which is logged and returns null.
                return cipher.doFinal(data);
            } catch (Exception e) {
                new DHException(e).log();
                return null;
            }
        }
    }
}
