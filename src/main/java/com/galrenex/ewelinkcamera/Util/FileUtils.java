package com.galrenex.ewelinkcamera.Util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers: object caches in the app's files folder, plain text files, the log folder, the
 * recording cache files and storage sizes.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    private static final String LOG_DIR = "log";

    /**
     * Reads an object written by serialize; null if the file is absent or unreadable.
     */
    public static Object deserialize(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            LogUtil.e(TAG, "deserialize " + fileName, e);
            return null;
        }
    }

    /**
     * Replaces fileName in the app's files folder with the serialized object; failures are logged.
     */
    public static void serialize(Context context, Object object, String fileName) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            LogUtil.e(TAG, "serialize " + fileName, e);
        }
    }

    /**
     * Deletes a cache written by serialize.
     */
    public static void clearSerialize(Context context, String fileName) {
        context.deleteFile(fileName);
    }

    /**
     * Replaces the file at path with text (UTF-8).
     */
    public static void writeSDFile(String path, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(path, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The whole file at path as UTF-8 text.
     */
    public static String readSDFile(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        }
    }

    /**
     * Path of fileName in the log folder (files/log), which is created if needed.
     */
    public static String getLogPath(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), LOG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getPath();
    }

    /**
     * Zips a file, or a folder with everything under it, into zipPath.
     */
    public static void ZipFolder(File src, String zipPath) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            zipFile(src, src.getName(), out);
        }
    }

    private static void zipFile(File file, String entryName, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            if (children != null) {
                for (File child : children) {
                    zipFile(child, entryName + "/" + child.getName(), out);
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        out.closeEntry();
    }

    /**
     * Creates fileName in the app's cache folder if absent; null if it cannot be created.
     */
    public static File createCacheFile(Context context, String fileName) {
        File file = new File(getCacheFilePath(context, fileName));
        try {
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
            return file;
        } catch (IOException e) {
            LogUtil.e(TAG, "createCacheFile " + fileName, e);
            return null;
        }
    }

    /**
     * Path of fileName in the app's cache folder, the same file createCacheFile creates.
     */
    public static String getCacheFilePath(Context context, String fileName) {
        return new File(context.getCacheDir(), fileName).getPath();
    }

    /**
     * Asks the media scanner to add the file at path to the gallery.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Free space of the file system holding path, in thousands of bytes (the unit MediaStoreUtil
     * uses); 0 if it cannot be read.
     */
    public static long getAvailableSize(String path) {
        try {
            StatFs statFs = new StatFs(path);
            return statFs.getAvailableBytes() / 1000;
        } catch (Exception e) {
            LogUtil.e(TAG, "getAvailableSize " + path, e);
            return 0;
        }
    }

    /**
     * Root of the shared external storage when mounted, else the app's files folder.
     */
    public static String getStoragePath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Bytes of all files under file (or of file itself); 0 if it does not exist.
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * The files directly in dir, oldest modification first; empty if dir is missing.
     */
    public static List<File> listFileSortByModifyTime(String dir) {
        List<File> files = new ArrayList<>();
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    files.add(child);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        return files;
    }
}
