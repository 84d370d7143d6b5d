package com.lanretro.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the small zip archives (APKs) that the tests hash and install. */
public class TestZips {

    /** Entries are given as name, content, name, content... */
    public static File write(File file, String... entries) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return file;
    }
}
