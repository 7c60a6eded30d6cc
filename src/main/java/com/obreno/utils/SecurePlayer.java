/*
 * Decrypts a word's stored audio file and plays it, stopping any current playback first.
 */
package com.obreno.utils;

import android.app.Activity;
import android.view.View;

import com.obreno.database.DictionaryStore;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SecurePlayer {

    public void playEncrypted(Activity activity, View view, String word) {
        byte[] bytes=null;
        AudioPlayer.stopPlayback(view);

        AppSettings.getCredentials();
        String aesKey = CryptoUtils.getEncryptionKey();
        byte[] digest;
        try {
            // The key is the first 16 of the 32 SHA-256 bytes of the encryption key string,
            // encoded with the platform default charset.
            digest =MessageDigest.getInstance("SHA-256").digest(aesKey.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            digest = null;
        }
        byte[] fullKey = Arrays.copyOfRange(digest,0,16);

        // With a null word no file is read, and bytes is still null when passed to decrypt; an
        // IOException while reading skips playback.
        if ( word!=null) {
            try {
                bytes = FileUtils.readFileBytes(DictionaryStore.getInstance().getAudioFilePaths(word).get(0));
            } catch (IOException e) {

                e.printStackTrace();
                return;
            }
        }
        try {
            AudioPlayer.playAudio( CryptoUtils.decrypt(fullKey,bytes),activity,view);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
