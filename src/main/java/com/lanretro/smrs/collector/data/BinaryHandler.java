/*
 * Stores and loads named byte blobs as files in the app's private files directory, one file per
 * name, with the name used as a path relative to that directory. A write replaces any earlier
 * content, since the output stream is opened without append.
 */
package com.lanretro.smrs.collector.data;

import android.content.Context;

import com.lanretro.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Named binary blobs, each kept as a file under the app's files directory.
 */
public class BinaryHandler {

    private static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static boolean hasBinary(Context context, String name) {
        return getFile(context, name).isFile();
    }

    public static byte[] readBinary(Context context, String name) throws IOException {
        // Throws FileNotFoundException when no blob of that name exists; callers can check
        // hasBinary first.
        FileInputStream in = new FileInputStream(getFile(context, name));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count = in.read(buffer);
            // read returns -1 at end of file and, with a 1024-byte buffer, does not return 0, so
            // the loop ends only at the end of the file.
            while (count > 0) {
                out.write(buffer, 0, count);
                count = in.read(buffer);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * A failure is only logged.
     */
    public static void writeBinary(Context context, String name, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getFile(context, name));
            out.write(data);
        } catch (IOException e) {
            CommonUtil.loge("write binary " + name + " failed", e);
        } finally {
            // out stays null when opening the file fails, so close is skipped in that case.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    CommonUtil.loge("close binary " + name + " failed", e);
                }
            }
        }
    }
}
