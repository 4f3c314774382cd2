/*
 * The same gate-and-forward pattern serves a second SDK package, keyed by its own fixed string in
 * FilesBridge.isFilesEnabled. Each static method logs its signature and asks the gate. It then
 * either performs the matching java.io or Context call, or returns false, 0, an empty string or
 * array, or throws. The File-based output stream constructor and the filename-based input stream
 * constructor also pass their new stream to CreativeInfoManager.a. The wrapped set includes
 * temp-file creation, Context.deleteFile and a filename-based input stream.
 */
package com.safedk.android.internal.partials;

import android.content.Context;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The class is stateless, with only static methods, and every method except the temp-file one
 * needs an existing File, Context or stream from the caller.
 */
public class TapJoyFilesBridge {


// PARTITION: Files related methods

	public static File fileCreateTempFile(String prefix, String suffix, File directory) throws IOException {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileCreateTempFile(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            // A null directory makes File.createTempFile use the system temp directory. The prefix
            // must be at least three characters, or IllegalArgumentException is thrown.
            return File.createTempFile(prefix, suffix, directory);
        } else {
            // A closed gate throws before any temp file is created, so nothing is left behind to
            // clean up.
            throw new IOException();
        }
    }

    public static boolean fileDelete(File file) {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileDelete(Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            // A false result covers both a blocked call and a failed delete.
            return file.delete();
        } else {
            return false;
        }
    }

    public static boolean fileExists(File file) {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileExists(Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            // When blocked, every path reports as absent, so callers may try to create it, which
            // then fails through the other gated methods.
            return file.exists();
        } else {
            return false;
        }
    }

    public static String fileGetName(File file) {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileGetName(Ljava/io/File;)Ljava/lang/String;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            return file.getName();
        } else {
            // This returns a new empty String, never null, matching getName's non-null contract.
            return new String();
        }
    }

    public static String fileGetPath(File file) {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileGetPath(Ljava/io/File;)Ljava/lang/String;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            return file.getPath();
        } else {
            return new String();
        }
    }

    public static long fileLength(File file) {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileLength(Ljava/io/File;)J");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            return file.length();
        } else {
            // The int literal 0 is widened to a long of 0, the same value File.length gives for a
            // missing file.
            return 0;
        }
    }

	public static File[] fileListFiles(File file) {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileListFiles(Ljava/io/File;)[Ljava/io/File;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            return file.listFiles();
        } else {
            // This returns an empty array instead of null. Null appears only from an open gate
            // when the path is not a directory.
            return new File[0];
        }
    }

	public static boolean fileMkdir(File file) {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileMkdir(Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            // mkdir needs the parent to exist already, whereas mkdirs below creates all missing
            // parents.
            return file.mkdir();
        } else {
            return false;
        }
    }

	public static boolean fileMkdirs(File file) {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileMkdirs(Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            return file.mkdirs();
        } else {
            return false;
        }
    }

	public static boolean fileRenameTo(File file, File path) {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileRenameTo(Ljava/io/File;Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            // With the gate closed, neither the source nor the target path is touched.
            return file.renameTo(path);
        } else {
            return false;
        }
    }

	
// PARTITION: Context-related methods	

	public static FileOutputStream contextOpenFileOutput(Context context, String name, int mode) throws FileNotFoundException {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->contextOpenFileOutput(Landroid/content/Context;Ljava/lang/String;I)Ljava/io/FileOutputStream;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            // The name and mode are forwarded unchanged. A closed gate throws before any
            // app-private file is opened or created.
            return context.openFileOutput(name, mode);
        } else {
            throw new FileNotFoundException();
        }
    }

	public static boolean contextDeleteFile(Context context, String name) {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->contextDeleteFile(Landroid/content/Context;Ljava/lang/String;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            // Context.deleteFile also returns false for a file that does not exist, so a blocked
            // delete looks the same as a missing file.
            return context.deleteFile(name);
        } else {
            return false;
        }
    }

// PARTITION: Streams related methods	

	public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            Logger.d("SafeDKFiles", "inside FileOutputStream(File file): "+file.getPath());

			// The file is opened, and so created or truncated, before CreativeInfoManager.a runs.
			// The caller gets that call's return value.
			FileOutputStream result = new FileOutputStream(file);
			return CreativeInfoManager.a("com.tapjoy", file.getPath(), result);
        } else {
            throw new FileNotFoundException();
        }
    }

	public static void fileOutputStreamWrite(FileOutputStream fos, byte[] buffer, int offset, int byteCount) throws IOException {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileOutputStreamWrite(Ljava/io/FileOutputStream;[BII)V");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            // Bytes buffer[offset] through buffer[offset+byteCount-1] are written. A closed gate
            // throws before any byte is written.
            fos.write(buffer, offset, byteCount);
        } else {
            throw new IOException();
        }
    }

	public static FileInputStream fileInputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
            // This File overload returns the stream without the CreativeInfoManager step that the
            // String overload below performs.
            return new FileInputStream(file);
        } else {
            throw new FileNotFoundException();
        }
    }

	public static FileInputStream fileInputStreamCtor(String filename) throws FileNotFoundException {
        Logger.d("TapJoyFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/TapJoyFilesBridge;->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.tapjoy");
        if (filesEnabled) {
			FileInputStream result = new FileInputStream(filename);
			// The stream is registered together with its filename before it is returned. Unlike
			// the output constructor, the caller gets result itself, whatever that call returns.
			CreativeInfoManager.a("com.tapjoy", result, filename);
            return result;
        } else {
            throw new FileNotFoundException();
        }
    }
	
}
