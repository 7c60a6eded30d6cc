/*
 * AES in CBC mode with PKCS5 padding over byte arrays, where one byte array serves as both key and
 * IV, plus a key string built from the device id.
 */
package com.obreno.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.obreno.database.DictionaryStore;

public class CryptoUtils {

    public static String getEncryptionKey() {
        // The device id is lower-cased before the fixed suffix is appended, so the result does not
        // depend on the id's case.
        return DictionaryStore.getInstance().getDeviceId().toLowerCase() + "YOUR_ENCRYPTION_KEY_SUFFIX";
    }

    public static byte[] encrypt(byte[] initVect, byte[] mp3) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The same bytes are key and IV. The IV must be exactly 16 bytes, so only 16-byte input
        // passes init.
        SecretKeySpec skeySpec = new SecretKeySpec(initVect, "AES");
        IvParameterSpec iv = new IvParameterSpec(initVect);

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(mp3);
    }

    public static byte[] decrypt(byte[] initVect, byte[] encryptedMp3) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec skeySpec = new SecretKeySpec(initVect, "AES");
        IvParameterSpec iv = new IvParameterSpec(initVect);

        // Needs the same bytes used for encryption; a wrong key or corrupted data usually surfaces
        // as BadPaddingException from doFinal.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(encryptedMp3);
    }
}
