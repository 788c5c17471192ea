/*
 * Copies a file or a directory tree from one path to another. copy dispatches on whether the
 * source is a directory, and copyDirectory calls copy again for each child, so nested directories
 * are copied recursively.
 */
package com.garnelin.appcommon.b;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static void copy(File source, File target) {
        if (source.isDirectory()) {
            copyDirectory(source, target);
        } else {
            copyFile(source, target);
        }
    }

    private static void copyFile(File source, File target) {
        if (!source.exists())
            return;

        // An existing target is deleted first and rewritten from scratch.
        if (target.exists()) {
            target.delete();
        }

        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KiB chunks until read signals end of stream; an I/O error ends the copy
            // with nothing reported to the caller.
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    private static void copyDirectory(File source, File target) {
        if (!source.exists())
            return;

        if (!target.exists()) {
            // mkdir creates only the last directory level, so the target's parent must already
            // exist.
            target.mkdir();
        }

        String[] children = source.list();
        for (String child : children) {
            copy(new File(source, child), new File(target, child));
        }
    }
}
