/*
 * Copies a file byte for byte through an 8 KB buffer, closing both streams even when opening,
 * reading or writing fails.
 */
package com.brarolix.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations on local paths.
 */
public class FileUtil {

    /**
     * Copies the file at srcPath to dstPath, replacing what is there.
     */
    public static void copyFile(String srcPath, String dstPath) throws IOException {
        InputStream in = new FileInputStream(srcPath);
        try {
            // Opened inside the outer try so the input stream is still closed if creating the
            // output fails.
            OutputStream out = new FileOutputStream(dstPath);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at end of file; each write uses count because the last read
                // may not fill the buffer.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
