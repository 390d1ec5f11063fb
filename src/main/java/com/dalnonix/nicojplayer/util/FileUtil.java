/*
 * Static file helpers with no state between calls, each working only on the path, stream or
 * context it is given.
 */
package com.dalnonix.nicojplayer.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;

public abstract class FileUtil {
    public static void closeIgnoreException(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * The files in the folder at path, folders first, each group by name. Null when the folder
     * cannot be listed.
     */
    public static File[] fileSort(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    if (file1.isDirectory() != file2.isDirectory()) {
                        // When only one of the two is a folder, the folder sorts first, so a, B/
                        // and c come out as B/, a, c; otherwise names compare ignoring case.
                        return file1.isDirectory() ? -1 : 1;
                    }
                    return file1.getName().compareToIgnoreCase(file2.getName());
                }
            });
        }
        return files;
    }

    /**
     * The app's folder on external storage, or its files folder when there is none.
     */
    public static String getWorkDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so internal
        // storage is the fallback.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static void writeFile(String path, String text) throws IOException {
        // FileOutputStream without append truncates an existing file, so the text replaces the old
        // contents, and close in finally runs even when write throws.
        Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }
}
