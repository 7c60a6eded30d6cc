/*
 * File helpers working under the app's data directory: a temp folder created on demand, and saving
 * audio bytes to a file with its path recorded in DictionaryStore. They also read a whole file
 * into memory, delete temp files older than an hour, and delete or check single files.
 * saveBytesToFile is synchronized, so concurrent saves run one at a time.
 */
package com.obreno.utils;

import android.util.Log;

import com.obreno.database.DictionaryStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;

public class FileUtils {

    public static String getTempDir(){
        String tempDir = App.getContext().getApplicationInfo().dataDir + "/temp/";
        File dir = new File(tempDir);
        // Created if absent on each call, so callers can use the path at once; the returned path
        // ends with a slash.
        if(!dir.exists())
            dir.mkdirs();
        return tempDir;
    }

    /*
    * Сохранение аудио-файла на внутреннем хранилище
    * */
    public static synchronized boolean saveBytesToFile(String key, byte[] data, String fileName)
    {
        boolean result = false;

        // Null data returns false without touching the disk; write errors are printed and also
        // return false.
        if(data != null) {
            String path = App.getContext().getApplicationInfo().dataDir + "/" + fileName;

            BufferedOutputStream stream;
            try {
                stream = new BufferedOutputStream(new FileOutputStream(path));
                try {
                    stream.write(data);
                    stream.flush();
                } finally {
                    stream.close();
                }
                // The result comes from the database save, which runs only after the stream is
                // closed; an existing file with that name is overwritten.
                result = DictionaryStore.getInstance().saveAudioPath(path, key);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //Чтение данных из файла
    public static byte[] readFileBytes(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longLength = f.length();
            // The int cast catches files too large for one array: a 3 GB length changes on the
            // cast and is rejected.
            int length = (int) longLength;
            if (length != longLength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    //Чтение данных из файла
    public static byte[] readFileBytes(String path) throws IOException {
        return readFileBytes(new File(path));
    }

    //Удаляет старые файлы во временной папке
    public static void deleteOldTempFiles(){
        Log.d("AudioFilesManager", "Checking for temp archives to clean");
        File tempDir = new File(getTempDir());
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Files last modified more than 60 minutes before now are deleted; newer ones stay.
        cal.add(Calendar.MINUTE, -60);
        Date archiveTimeout = cal.getTime();

        if(tempDir.listFiles().length > 0) {
            Log.d("AudioFilesManager", "Temp archives found");
            for (File file : tempDir.listFiles()) {
                if(file.lastModified() < archiveTimeout.getTime()){
                    Log.d("AudioFilesManager", String.format("Deleting temp archive %s", file.getName()));
                    file.delete();
                }
            }
        }
    }

    public static boolean deleteFile(String filePath)
    {
        boolean deleted = true;
        try
        {
            File file = new File(filePath);
            // False when the file is missing or cannot be deleted; an exception also gives false.
            deleted = file.delete();
        }
        catch(Exception e)
        {
            deleted = false;
            e.getMessage();
        }
        return deleted;
    }

    //Существует ли файл
    public static boolean fileExists(String filePath){
        return new File(filePath).exists();
    }
}
