/*
 * Gates the java.io file calls made by the "com.unity3d.services.core" package behind
 * FilesBridge.isFilesEnabled for that package. Each method first logs its own name and signature
 * through Logger.d. It then either makes the real call or, when the package is disabled, returns a
 * neutral value (false, 0, an empty array, an empty string) or throws the exception the real call
 * already declares, so callers' existing error paths handle a blocked call. The one-argument
 * output-stream constructors hand the new stream to CreativeInfoManager.a and return its result.
 * No state is kept here, and the enable check is repeated on every call rather than cached.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;

public class UnityCoreFilesBridge {

    /**
     * Prepended to every trace message so that lines from this class can be told apart from the
     * VoodooAds bridges, which use their own prefix.
     */
    private static final String LOG_PREFIX = "UnityCoreFiles";
    /**
     * Separate tag used only by the output-stream constructors when they log the target path.
     */
    private static final String FILES_LOG_TAG = "SafeDKFiles";

    //===================================================================================
    // File
    //===================================================================================

    public static boolean fileCanRead(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileCanRead(Ljava/io/File;)Z");
        // The package string must match the one FilesBridge checks; every method in this class
        // passes the same literal.
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return file.canRead();
        }

        // A blocked check returns the same false as an unreadable file, so the caller cannot tell
        // the two apart.
        return false;
    }

    public static boolean fileDelete(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileDelete(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return file.delete();
        }

        return false;
    }

    public static boolean fileExists(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileExists(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return file.exists();
        }

        return false;
    }

    public static String fileGetName(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileGetName(Ljava/io/File;)Ljava/lang/String;");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return file.getName();
        }

        // A fresh zero-length string rather than null, so callers that call methods on the name do
        // not hit a NullPointerException.
        return new String();
    }

    public static long fileLength(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileLength(Ljava/io/File;)J");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return file.length();
        }

        // Zero is also what File.length reports for a missing file, so a blocked call looks like
        // an absent file.
        return 0;
    }

    public static File[] fileListFiles(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileListFiles(Ljava/io/File;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return file.listFiles();
        }

        // When disabled this is an empty array, but the real listFiles returns null for a
        // non-directory or an I/O error, so callers must still handle null on the enabled path.
        return new File[0];
    }

    public static File[] fileListFiles(File file, FilenameFilter filenameFilter) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileListFiles(Ljava/io/File;Ljava/io/FilenameFilter;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return file.listFiles(filenameFilter);
        }

        // Same empty-array fallback as the unfiltered overload; the filter is never invoked when
        // the package is disabled.
        return new File[0];
    }

    public static boolean fileMkdirs(File file) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileMkdirs(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return file.mkdirs();
        }
        // False is also what mkdirs returns when the directory already exists, so a caller cannot
        // tell a blocked call from that case.
        return false;
    }

    public static boolean fileSetReadable(File file, boolean readable, boolean ownerOnly) {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileSetReadable(Ljava/io/File;ZZ)Z");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return file.setReadable(readable, ownerOnly);
        }
        return false;
    }

    //===================================================================================
    // FileReader
    //===================================================================================

    public static FileReader fileReaderCtor(File file) throws FileNotFoundException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileReaderCtor(Ljava/io/File;)Ljava/io/FileReader;");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return new FileReader(file);
        } else {
            // FileNotFoundException is the constructor's declared exception, so a blocked open
            // looks to the caller like a missing file.
            throw new FileNotFoundException();
        }
    }

    //===================================================================================
    // PrintWriter
    //===================================================================================

    public static PrintWriter printWriterCtor(Writer out, boolean autoFlush) {

        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->printWriterCtor(Ljava/io/Writer;Z)Ljava/io/PrintWriter;");
        // Unlike the other methods, there is no isFilesEnabled check, so the PrintWriter is always
        // built around the given Writer.
        return new PrintWriter(out, autoFlush);

    }

    //===================================================================================
    // FileOutputStream
    //===================================================================================

    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            // The path is logged before the file is opened, so it appears even if the open then
            // fails.
            Logger.d(FILES_LOG_TAG, "inside FileOutputStream(File file): " + file.getPath());
            FileOutputStream fos = new FileOutputStream(file);
            // The caller gets whatever CreativeInfoManager.a returns for this package, path and
            // stream, and writes to that rather than to fos directly.
            return CreativeInfoManager.a("com.unity3d.services.core", file.getPath(), fos);
        } else {
            throw new FileNotFoundException();
        }
    }

    public static FileOutputStream fileOutputStreamCtor(File file, boolean append) throws FileNotFoundException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileOutputStreamCtor(Ljava/io/File;Z)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            Logger.d(FILES_LOG_TAG, "inside fileOutputStreamCtor(File file, boolean append): " + file.getPath());
            // Unlike the one-argument overloads, the append form returns the FileOutputStream
            // directly without passing it through CreativeInfoManager.a.
            return new FileOutputStream(file,append);
        } else {
            throw new FileNotFoundException();
        }
    }

    public static FileOutputStream fileOutputStreamCtor(String path) throws FileNotFoundException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileOutputStreamCtor(Ljava/lang/String;)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            Logger.d(FILES_LOG_TAG, "inside fileOutputStreamCtor(String path): " + path);
            // new FileOutputStream(path) runs first, so if opening fails its FileNotFoundException
            // propagates before CreativeInfoManager.a is reached.
            return CreativeInfoManager.a("com.unity3d.services.core", path, new FileOutputStream(path));
        } else {
            throw new FileNotFoundException();
        }
    }

    public static void fileOutputStreamWrite(FileOutputStream fileOutputStream, byte[] buffer) throws IOException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileOutputStreamWrite(Ljava/io/FileOutputStream;[B)V");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            fileOutputStream.write(buffer);
        } else {
            // A blocked write throws a message-less IOException and writes no bytes.
            throw new IOException();
        }
    }

    //===================================================================================
    // FileInputStream
    //===================================================================================

    public static FileInputStream fileInputStreamCtor(File file) throws FileNotFoundException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            return new FileInputStream(file);
        } else {
            throw new FileNotFoundException();
        }
    }

    public static int fileInputStreamRead(FileInputStream fileInputStream, byte[] buffer, int byteOffset, int byteCount) throws IOException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->fileInputStreamRead(Ljava/io/FileInputStream;[BII)I");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            // Returns the real read count, which is -1 at end of stream, unchanged.
            return fileInputStream.read(buffer, byteOffset, byteCount);
        } else {
            throw new IOException();
        }
    }

    //===================================================================================
    // RandomAccessFile
    //===================================================================================

    public static RandomAccessFile randomAccessFileCtor(String name, String mode) throws FileNotFoundException {
        Logger.d(LOG_PREFIX + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/UnityCoreFilesBridge;->randomAccessFileCtor(Ljava/lang/String;Ljava/lang/String;)Ljava/io/RandomAccessFile;");
        if (FilesBridge.isFilesEnabled("com.unity3d.services.core")) {
            // The mode string is passed through unchanged; RandomAccessFile throws
            // IllegalArgumentException for a mode it does not accept.
            return new RandomAccessFile(name, mode);
        } else {
            throw new FileNotFoundException();
        }
    }
}
