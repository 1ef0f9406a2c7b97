/*
 * Deletes the file at a path; a failed deletion goes unreported.
 */
package com.veltazo.lib.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {
    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
