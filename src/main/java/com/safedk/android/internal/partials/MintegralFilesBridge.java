/*
 * Static wrappers stand in for java.io and Context file calls made by one SDK package, and each is
 * gated by FilesBridge.isFilesEnabled with that package's fixed key string. Every wrapper first
 * logs its own method signature through Logger.d and then asks the gate. When the gate is open,
 * the real call runs with the same arguments and its result is returned, except that two wrappers
 * also hand a stream or descriptor to CreativeInfoManager.a. When it is closed, query methods
 * return a neutral value (false, 0, an empty string or an empty array), and methods that open or
 * move bytes throw an IOException or FileNotFoundException. No wrapper keeps the gate's answer, so
 * every call asks again.
 */
package com.safedk.android.internal.partials;

import android.content.Context;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;

/**
 * The class has no fields or instance state, and all its methods are static. Calls can therefore
 * arrive from any thread in any order; the only shared state is whatever FilesBridge keeps behind
 * isFilesEnabled.
 */
public class MintegralFilesBridge {


// PARTITION: Files related methods


    public static boolean fileCanRead(File file) {
        // A closed gate yields false, which is also what File.canRead returns for a missing or
        // unreadable file. Callers cannot tell a blocked check from a real one.
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileCanRead(Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.canRead();
        } else {
            return false;
        }
    }

    /**
     * A closed gate throws an IOException with no message instead of returning false. In
     * File.createNewFile, false means the file already existed, so a blocked call is never
     * reported as a file that is present.
     */
    public static boolean fileCreateNewFile(File file) throws IOException  {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileCreateNewFile(Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.createNewFile();
        } else {
            throw new IOException();
        }
    }
    
    public static boolean fileDelete(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileDelete(Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            // If this returns false, either the call was blocked or the delete failed; nothing is
            // removed while the gate is closed.
            return file.delete();
        } else {
            return false;
        }
    }

    public static boolean fileExists(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileExists(Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.exists();
        } else {
            return false;
        }
    }

    /**
     * getName only inspects the path and touches no storage, but it is still gated.
     */
    public static String fileGetName(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileGetName(Ljava/io/File;)Ljava/lang/String;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.getName();
        } else {
            // Each closed call returns a new empty String, never null, so callers keep their
            // non-null expectation from File.getName.
            return new String();
        }
    }

    public static String fileGetPath(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileGetPath(Ljava/io/File;)Ljava/lang/String;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.getPath();
        } else {
            return new String();
        }
    }

    /**
     * 0L matches what File.length reports for a missing file, so a blocked call looks like an
     * absent or empty file.
     */
    public static long fileLength(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileLength(Ljava/io/File;)J");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.length();
        } else {
            return 0L;
        }
    }

    /**
     * The closed branch returns a zero-length array, not null. File.list itself returns null when
     * the path is not a directory, so null can only come from an open gate.
     */
    public static String[] fileList(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileList(Ljava/io/File;)[Ljava/lang/String;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.list();
        } else {
            return new String[0];
        }
    }

    public static File[] fileListFiles(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileListFiles(Ljava/io/File;)[Ljava/io/File;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.listFiles();
        } else {
            return new File[0];
        }
    }

    /**
     * The filter is passed on unchanged. With the gate closed it is never invoked, and the result
     * is an empty array.
     */
    public static File[] fileListFiles(File file, FileFilter filter) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileListFiles(Ljava/io/File;Ljava/io/FileFilter;)[Ljava/io/File;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.listFiles(filter);
        } else {
            return new File[0];
        }
    }

    /**
     * mkdir creates only the last path element and fails if the parent is missing, whereas mkdirs
     * below creates every missing parent. Both return false when blocked.
     */
    public static boolean fileMkdir(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileMkdir(Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.mkdir();
        } else {
            return false;
        }
    }

    public static boolean fileMkdirs(File file) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileMkdirs(Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.mkdirs();
        } else {
            return false;
        }
    }

    /**
     * Neither file is touched when the gate is closed. A false result covers both blocked and
     * failed renames.
     */
    public static boolean fileRenameTo(File file, File path) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileRenameTo(Ljava/io/File;Ljava/io/File;)Z");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return file.renameTo(path);
        } else {
            return false;
        }
    }

    /**
     * A closed gate throws the same exception type that a missing file raises, so callers'
     * existing not-found handling covers blocked reads.
     */
    public static FileReader fileReaderCtor(File file) throws FileNotFoundException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileReaderCtor(Ljava/io/File;)Ljava/io/FileReader;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return new FileReader(file);
        } else {
            throw new FileNotFoundException();
        }
    }

    /**
     * FileWriter opens the file for writing, creating or truncating it. A closed gate throws
     * before that happens, so existing content survives.
     */
    public static FileWriter fileWriterCtor(File file) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileWriterCtor(Ljava/io/File;)Ljava/io/FileWriter;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return new FileWriter(file);
        } else {
            throw new IOException();
        }
    }

    /**
     * Only logs and never consults the gate, so it always constructs a PrintWriter around the
     * given writer. Text written through it goes straight to that writer without passing through
     * this class.
     */
    public static PrintWriter printWriterCtor(Writer writer) {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->printWriterCtor(Ljava/io/Writer;)Ljava/io/PrintWriter;");
        return new PrintWriter(writer);
    }


// PARTITION: Context-related methods	

	public static FileOutputStream contextOpenFileOutput(Context context, String name, int mode) throws FileNotFoundException {
        // The name and mode go unchanged to Context.openFileOutput. A closed gate throws before
        // the Context is used, so no file is created in app storage.
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->contextOpenFileOutput(Landroid/content/Context;Ljava/lang/String;I)Ljava/io/FileOutputStream;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return context.openFileOutput(name, mode);
        } else {
            throw new FileNotFoundException();
        }
    }

// PARTITION: Streams related methods	

	public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        // The FileOutputStream constructor creates or truncates the file before
        // CreativeInfoManager.a runs. The caller receives whatever that call returns, not
        // necessarily result itself.
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            // This second log entry uses a separate tag. A null file would throw
            // NullPointerException here, before any stream is opened.
            Logger.d("SafeDKFiles", "inside FileOutputStream(File file): "+file.getPath());

			FileOutputStream result = new FileOutputStream(file);
			return CreativeInfoManager.a("com.mintegral.msdk", file.getPath(), result);
        } else {
            throw new FileNotFoundException();
        }
    }

	/**
	 * This overload returns the new stream directly, without the CreativeInfoManager.a step used
	 * by the single-argument constructor.
	 */
	public static FileOutputStream fileOutputStreamCtor(File file, boolean append) throws FileNotFoundException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileOutputStreamCtor(Ljava/io/File;Z)Ljava/io/FileOutputStream;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            Logger.d("SafeDKFiles", "inside fileOutputStreamCtor(File file, boolean append): "+file.getPath());

			// When append is true, bytes are added at the end of the file. When it is false, the
			// file is truncated exactly as in the single-argument form.
			return new FileOutputStream(file, append);
        } else {
            throw new FileNotFoundException();
        }
    }
	
	/**
	 * This writes byteCount bytes starting at buffer[offset], for example offset 4 and byteCount 8
	 * write indexes 4 to 11. FileOutputStream checks the bounds, and a closed gate throws before
	 * any byte is written while fos stays open.
	 */
	public static void fileOutputStreamWrite(FileOutputStream fos, byte[] buffer, int offset, int byteCount) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileOutputStreamWrite(Ljava/io/FileOutputStream;[BII)V");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            fos.write(buffer, offset, byteCount);
        } else {
            throw new IOException();
        }
    }

	/**
	 * This writes buffer.length bytes. A zero-length buffer writes nothing but still needs an open
	 * gate.
	 */
	public static void fileOutputStreamWrite(FileOutputStream fos, byte[] buffer) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileOutputStreamWrite(Ljava/io/FileOutputStream;[B)V");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            fos.write(buffer);
        } else {
            throw new IOException();
        }
    }

	/**
	 * Unlike fileInputStreamCtor(String) in the other bridge, this returns the stream without any
	 * CreativeInfoManager hand-off.
	 */
	public static FileInputStream fileInputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileInputStreamCtor(Ljava/io/File;)Ljava/io/FileInputStream;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            return new FileInputStream(file);
        } else {
            throw new FileNotFoundException();
        }
    }

	public static FileDescriptor fileInputStreamGetFD(FileInputStream fis) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileInputStreamGetFD(Ljava/io/FileInputStream;)Ljava/io/FileDescriptor;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            // The descriptor must be fetched first so that both the stream and its descriptor can
            // be passed together to CreativeInfoManager.a.
            FileDescriptor fd = fis.getFD(); 
			CreativeInfoManager.a("com.mintegral.msdk", fis, fd);
            return fd;
        } else {
            // A FileNotFoundException is thrown even though no file is being opened. It is a
            // subclass of IOException, so it still fits the declared throws clause.
            throw new FileNotFoundException();
        }
    }

	 public static int fileInputStreamRead(FileInputStream fis, byte buffer[])
            				throws IOException {
       Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileInputStreamRead(Ljava/io/FileInputStream;[B)I");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            // read returns the byte count, or -1 at end of stream. A closed gate throws instead of
            // returning -1, so a blocked read is not mistaken for end of file.
            return fis.read(buffer);
        } else {
            throw new IOException();
        }
    }
 
	public static int fileInputStreamRead(FileInputStream fis, byte buffer[], int byteOffset, int byteCount)
                            throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileInputStreamRead(Ljava/io/FileInputStream;[BII)I");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            // This fills at most byteCount bytes starting at buffer[byteOffset]. A byteCount of 0
            // returns 0 without reading.
            return fis.read(buffer, byteOffset, byteCount);
        } else {
            throw new IOException();
        }
    }

    public static int fileInputStreamAvailable(FileInputStream fis) throws IOException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->fileInputStreamAvailable(Ljava/io/FileInputStream;)I");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            // A closed gate throws instead of returning 0, so callers do not conclude that the
            // stream is simply drained.
            return fis.available();
        } else {
            throw new IOException();
        }
    }
	
	public static RandomAccessFile randomAccessFileCtor(File file, String mode) throws FileNotFoundException {
        Logger.d("MintegralFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/MintegralFilesBridge;->randomAccessFileCtor(Ljava/io/File;Ljava/lang/String;)Ljava/io/RandomAccessFile;");
        boolean filesEnabled = FilesBridge.isFilesEnabled("com.mintegral.msdk");
        if (filesEnabled) {
            // The mode string goes unchanged to RandomAccessFile, which rejects anything other
            // than its supported modes such as "r" and "rw" with IllegalArgumentException.
            return new RandomAccessFile(file, mode);
        } else {
            throw new FileNotFoundException();
        }
    }
}
