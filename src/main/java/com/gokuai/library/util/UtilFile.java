/*
 * Writes a string to a file and reads a file back as a string, both in a named charset. readAll
 * collects a stream's bytes for the reader. Neither public method throws: an I/O failure is
 * logged, after which writing simply stops and reading returns an empty string.
 */
package com.gokuai.library.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UtilFile {

    public static void writeFileData(String path, String content, String charset) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked; if the directory can't be made, the open below
            // fails and that failure is logged.
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // An unknown charset name throws an IOException subclass, so it is logged like a write
            // failure.
            out.write(content.getBytes(charset));
        } catch (IOException e) {
            DebugFlag.logInfo("UtilFile", "write " + path + ": " + e);
        }
    }

    public static String readFileData(String path, String charset) {
        try (InputStream in = new FileInputStream(path)) {
            return new String(readAll(in), charset);
        } catch (IOException e) {
            DebugFlag.logInfo("UtilFile", "read " + path + ": " + e);
            // A missing file, an unreadable file and an empty file all give an empty string, so
            // callers can't tell them apart.
            return "";
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The loop reads in 8192-byte chunks until read returns -1. The stream is left open for
        // its owner to close.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
