/*
 * Static file helpers that delete, create, write, copy and list files. Most report failure through
 * a boolean result or through the app's JsonLogger instead of throwing; only writeStreamToFile
 * lets IOException reach the caller. The recursive helpers walk directories with listFiles and
 * treat a null listing as having no children.
 */
package app.util;

import app.ui.util.ActivityLauncher;
import app.client.log.JsonLogger;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class FileUtils {
    /**
     * One indentation step. appendTree multiplies its length by the depth to indent each
     * directory.
     */
    public static String indent = TextUtils2.spaces(4);

    /**
     * Does nothing for a null or missing file. A failed delete and any exception are logged rather
     * than thrown.
     */
    public static void deleteFile(File file) {
        try {
            if (file != null && file.exists()) {
                if (!file.delete()) {
                    ((JsonLogger) ActivityLauncher.jsonLogger).logError(new Exception(), "Could not delete file, %s", file.getPath());
                }
            }
        } catch (Exception e) {
            ((JsonLogger) ActivityLauncher.jsonLogger).logError(e, "file = " + file, new Object[0]);
        }
    }

    /**
     * Makes sure the directory exists, creating its parents. Then, if fileName is non-null, it
     * creates an empty file of that name inside it and leaves an existing file untouched. Returns
     * false when either creation fails.
     */
    public static boolean touchFile(File file, String fileName) {
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return false;
            }
        }
        if (fileName != null) {
            File stopFile = new File(file, fileName);
            if (!stopFile.exists()) {
                try {
                    if (!stopFile.createNewFile()) {
                        return false;
                    }
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Overwrites the file with a UTF-8 byte order mark followed by the text encoded as UTF-8, and
     * returns false on any IOException. Closing the writer also closes the underlying file stream.
     */
    public static boolean writeStringToFile(File file, String string) {
        OutputStreamWriter writer = null;
        try {
            FileOutputStream f = new FileOutputStream(file);
            byte[] bom = new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
            f.write(bom);
            writer = new OutputStreamWriter(f, "UTF-8");
            BufferedWriter out = new BufferedWriter(writer);
            out.write(string);
            out.flush();
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    // Don't care
                }
            }
        }
    }

    /**
     * Recurses into directories but deletes only non-directory entries, so the directories
     * themselves are kept. A null suffix deletes every file; otherwise the whole path must end
     * with the suffix.
     */
    public static void deleteWithSuffix(File file, String suffix) {
        if (file != null && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteWithSuffix(child, suffix);
                }
            }
        } else if (file != null && file.exists()) {
            if (suffix == null || file.getPath().endsWith(suffix)) {
                if (!file.delete()) {
                    ((JsonLogger) ActivityLauncher.jsonLogger).logCrashlytics("Could not delete file, %s", file);
                }
            }
        }
    }

    /**
     * Each directory name is indented depth steps and the files in it one step further, sorted by
     * File's natural order. For a root holding directory a, which holds x.txt, the lines are root,
     * then a at one step, then x.txt at two steps. An exception is logged and leaves whatever was
     * already appended.
     */
    public static void appendTree(StringBuilder builder, File file, int depth) {
        try {
            String pre = TextUtils2.spaces(indent.length() * depth);
            builder.append(pre).append(file.getName()).append("\n");
            File[] children = file.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    if (child.isDirectory()) {
                        appendTree(builder, child, depth + 1);
                    } else {
                        builder.append(pre)
                                .append(indent)
                                .append(child.getName())
                                .append("\n");
                    }
                }
            }
        } catch (Exception e) {
            ((JsonLogger) ActivityLauncher.jsonLogger).logException(e);
        }
    }

    /**
     * Copies in 8 KB chunks through FileChannel.transferFrom and then closes all four streams. An
     * IOException or a final length mismatch deletes dst and returns false.
     */
    public static boolean copyFile(File src, File dst) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            long size = inChannel.size();
            long position = 0;
            while (position < size) {
                long remaining = size - position;
                long chunk = remaining > (1024 * 8) ? (1024 * 8) : remaining;
                long count = outChannel.transferFrom(inChannel, position, chunk);
                // transferFrom returns 0 when no bytes move, so the loop stops here instead of
                // spinning forever. The length check below then reports the short copy.
                if (count == 0) {
                    break;
                }
                position += count;
            }
        } catch (IOException e) {
            dst.delete();
            return false;
        } finally {
            closeQuietly(outChannel, outStream, inChannel, inStream);
        }
        if (src.length() != dst.length()) {
            dst.delete();
            return false;
        }
        return true;
    }

    /**
     * Skips null entries and ignores IOException from close, so one failing close does not stop
     * the rest.
     */
    public static void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {
            if (stream == null) {
                continue;
            }
            try {
                stream.close();
            } catch (IOException ignored) {
                // Ignore
            }
        }
    }

    /**
     * Truncates the file and copies the stream in 8 KB reads until read reports the end. It then
     * flushes and forces the file content to storage before closing. The input stream is left open
     * for the caller.
     */
    public static void writeStreamToFile(
            InputStream inputStream,
            File file)
            throws IOException {
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file, false);
            byte[] buf = new byte[8192];
            int r;
            while ((r = inputStream.read(buf, 0, buf.length)) > 0) {
                outStream.write(buf, 0, r);
            }
            outStream.flush();
            outStream.getChannel().force(false);
            outStream.close();
            // Nulling the stream tells the finally block that the close already succeeded. If an
            // exception is thrown first, the finally block still forces and closes the stream.
            outStream = null;
        } finally {
            if (outStream != null) {
                outStream.getChannel().force(false);
                outStream.close();
            }
        }
    }
}
