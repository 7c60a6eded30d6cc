/*
 * Stores ErrorReport objects with Java serialization, one file per key in a private app folder,
 * and sends them one at a time. sendPendingRequest loads the first listed file and passes it to
 * ServerApi. clearPendingRequest deletes the file last saved or loaded, recorded in the shared
 * fileName field, and then sends the next one. All methods are synchronized on the class, so
 * saves, loads and deletions do not interleave.
 */
package com.obreno.utils;

import android.content.Context;

import com.obreno.web.ServerApi;
import com.obreno.web.model.ErrorReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class PendingRequestStore {

    /**
     * Name of the file most recently saved or loaded, which clearPendingRequest deletes; null
     * after a failed save or when the folder is empty.
     */
    private static String fileName = null;

    public static synchronized int savePendingRequest(String key, ErrorReport data)
    {
        // 0 on success, -1 on failure.
        int result = 0;

        File directory = App.getContext().getDir("ImageToSend", Context.MODE_PRIVATE);
        File file = new File(directory, key);
        fileName = key;

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                ObjectOutputStream bos = new ObjectOutputStream(fos);
                bos.writeObject(data);
                bos.flush();
                bos.close();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fileName = null;
            result = -1;
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is removed so it is not loaded later.
            file.delete();
            fileName = null;
            result = -1;
        }

        return result;
    }

    public static synchronized void clearPendingRequest()
    {
        File path = App.getContext().getDir("ImageToSend", Context.MODE_PRIVATE);
        if(path != null && fileName != null)
        {
            File file = new File(path, fileName);
            if(file != null)
                file.delete();
        }
        fileName = null;
        // Sending right after the deletion moves on to the next stored report, if any.
        sendPendingRequest();
    }

    public static synchronized void sendPendingRequest()
    {
        ErrorReport data = loadPendingRequest();

        if(data != null)
        {
            ServerApi.getInstance().sendErrorReport(data);
        }
    }

    public static synchronized ErrorReport loadPendingRequest()
    {
        ErrorReport result = null;

        File path = App.getContext().getDir("ImageToSend", Context.MODE_PRIVATE);
        File[] files = path.listFiles();

        if(files.length != 0) {
            // files[0] is whatever listFiles returns first; that order is not guaranteed to follow
            // the time-based keys.
            fileName = files[0].getName();
            try {
                File file = new File(path, fileName);
                FileInputStream fis = new FileInputStream(file);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    result = (ErrorReport)ois.readObject();
                } finally {
                    fis.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // an unreadable file would stay first and hold back every later report
            if (result == null)
                files[0].delete();
        }
        else
            fileName = null;

        return result;
    }

}
