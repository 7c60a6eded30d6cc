/*
 * Plays audio passed in as raw bytes through one static MediaPlayer: each play call writes the
 * bytes to a cache temp file, creates a new player on that file's descriptor, prepares it
 * synchronously and starts it. The stop methods check the shared isPlaying flag before stopping.
 * The completion listener and error path clear that flag after releasing the player, so a released
 * player is not stopped again. The dim variants set a view's alpha to 1.0 while playing and to 0.5
 * when playback ends, stops or fails.
 */
package com.obreno.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds one shared player for the whole app; each play call replaces the reference, and the
 * completion, error and stop paths release that player.
 */
public class AudioPlayer {
    public static MediaPlayer player;
    private static int counter = 1;
    private static boolean muted = false;
    public static boolean isPlaying = false;

    /**
     * Dims the view even when nothing is playing; the player is stopped and released only while
     * isPlaying is true.
     */
    public static void stopWithDim(final View view){

        if (view!=null) {
            view.setAlpha(0.5f);

        }
        if (player!=null && isPlaying) {
            player.stop();
            player.release();
            isPlaying = false;
        }

    }

    public static void playWithDim(byte[] bytes, Context context, final View view) {
        try {
            if (view!=null) {
                view.setAlpha(1.0f);

            }

            // The bytes are staged in a temp file so the player can read them through a file
            // descriptor; deleteOnExit removes the file only when the VM exits.
            File temp = File.createTempFile("pattern", "mp3", context.getCacheDir());
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(bytes);
            fos.close();
            player = new MediaPlayer();
            FileInputStream is = new FileInputStream(temp);
            try {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isPlaying = false;
                        if (view!=null) {
                            view.setAlpha(0.5f);

                        }
                        mp.release();
                    }
                });
                // Set before prepare so the flag is already true once start runs; if
                // setDataSource, prepare or start throws, the catch below resets it.
                isPlaying = true;
                player.setDataSource(is.getFD());
                player.prepare();
                player.start();

            } catch (Exception ex) {

                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                // the player is released here, so it must not be stopped later
                isPlaying = false;
                player.release();
            } finally {
                is.close();
            }
        } catch (IOException exception) {
            // Covers temp-file creation, writing and closing; the view is dimmed again so it does
            // not stay highlighted after a failed play.
            exception.toString();
            exception.printStackTrace();
            if (view!=null) {
                view.setAlpha(0.5f);
            }
        }

    }

    /**
     * The view argument is unused; when nothing is playing this does nothing, because the
     * completion and error paths have already released the player.
     */
    public static void stopPlayback(View v){
        if (player!=null && isPlaying) {
            player.stop();
            player.release();
            isPlaying = false;
        }
    }
    public static void playAudio(byte[] bytes, Context context, final View view) {
        try {
            File temp = File.createTempFile("pattern", "mp3", context.getCacheDir());
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(bytes);
            fos.close();
            player = new MediaPlayer();
            FileInputStream is = new FileInputStream(temp);
            try {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isPlaying = false;
                        mp.release();
                    }
                });
                isPlaying = true;
                player.setDataSource(is.getFD());
                player.prepare();
                player.start();

            } catch (Exception ex) {

                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                // the player is released here, so it must not be stopped later
                isPlaying = false;
                player.release();
            } finally {
                is.close();
            }
        } catch (IOException exception) {
    exception.toString();
            exception.printStackTrace();
        }

    }
}
