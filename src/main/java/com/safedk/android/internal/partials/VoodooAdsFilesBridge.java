/*
 * Applies the same gate-and-log pattern as the Unity file bridge to the "com.bridano" package,
 * checking FilesBridge.isFilesEnabled on every call. When access is disabled, queries return
 * false, an empty array or an empty string, and opens throw the exception the real constructor
 * declares. Output streams from both overloads go through CreativeInfoManager.a and the caller
 * receives its result. For the String-path input stream, CreativeInfoManager.a is called but the
 * original stream is returned. No state is held.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class VoodooAdsFilesBridge{

    private static final String LOG_PREFIX = "VoodooAdsFiles";
    private static final String FILES_LOG_TAG = "SafeDKFiles";

    //===================================================================================
    // File
    //===================================================================================

    public static boolean fileCreateNewFile(File file) throws IOException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/VoodooAdsFilesBridge;->fileCreateNewFile(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.bridano")) {
            return file.createNewFile();
        }

        // Throws rather than returning false, because false from createNewFile means the file
        // already exists; IOException is already declared by the real call.
        throw new IOException();
    }

    public static boolean fileDelete(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/VoodooAdsFilesBridge;->fileDelete(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.bridano")) {
            return file.delete();
        }
        return false;
    }

    public static boolean fileExists(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/VoodooAdsFilesBridge;->fileExists(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.bridano")) {
            return file.exists();
        }
        return false;
    }

    public static String fileGetName(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/VoodooAdsFilesBridge;->fileGetName(Ljava/io/File;)Ljava/lang/String;");
        if (FilesBridge.isFilesEnabled("com.bridano")) {
            return file.getName();

        }
        // Zero-length string rather than null, so callers can use the result without a null check.
        return new String();
    }

    public static File[] fileListFiles(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/VoodooAdsFilesBridge;->fileListFiles(Ljava/io/File;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("com.bridano")) {
            return file.listFiles();
        }
        // Empty array when disabled, whereas the enabled listFiles can still return null for a
        // non-directory.
        return new File[0];
    }

    public static File[] fileListFiles(File file, FilenameFilter filenameFilter) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/VoodooAdsFilesBridge;->fileListFiles(Ljava/io/File;Ljava/io/FilenameFilter;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("com.bridano")) {
            return file.listFiles(filenameFilter);
        }
        return new File[0];
    }

    //===================================================================================
    // FileOutputStream
    //===================================================================================

    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/VoodooAdsFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled("com.bridano")) {
            Logger.d(FILES_LOG_TAG, "inside FileOutputStream(File file): " + file.getPath());
            FileOutputStream fos = new FileOutputStream(file);
            // The stream the caller writes to is the one CreativeInfoManager.a returns for this
            // package and path.
            return CreativeInfoManager.a("com.bridano", file.getPath(), fos);
        } else {
            throw new FileNotFoundException();
        }
    }

    public static FileOutputStream fileOutputStreamCtor(String path) throws FileNotFoundException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/VoodooAdsFilesBridge;->fileOutputStreamCtor(Ljava/lang/String;)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled("com.bridano")) {
            Logger.d(FILES_LOG_TAG, "inside fileOutputStreamCtor(String path): " + path);
            // The stream is opened before CreativeInfoManager.a is called, so an open failure
            // skips that call.
            return CreativeInfoManager.a("com.bridano", path, new FileOutputStream(path));
        } else {
            throw new FileNotFoundException();
        }
    }

    //===================================================================================
    // FileInputStream
    //===================================================================================

    public static FileInputStream fileInputStreamCtor(File file) throws FileNotFoundException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/VoodooAdsFilesBridge;->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");
        if (FilesBridge.isFilesEnabled("com.bridano")) {
            // Unlike the String overload below, the File overload does not call
            // CreativeInfoManager.a.
            return new FileInputStream(file);
        } else {
            throw new FileNotFoundException();
        }
    }

    public static FileInputStream fileInputStreamCtor(String path) throws FileNotFoundException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/VoodooAdsFilesBridge;->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");
        if (FilesBridge.isFilesEnabled("com.bridano")) {
            FileInputStream fis = new FileInputStream(path);
            // The argument order here is stream then path, unlike the output-stream calls. The
            // return value is ignored and fis itself is handed back.
            CreativeInfoManager.a("com.bridano", fis, path);
            return fis;
        } else {
            throw new FileNotFoundException();
        }
    }
}
