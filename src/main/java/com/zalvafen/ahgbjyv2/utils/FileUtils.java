/*
 * Path helpers: extracting a file name from a path or URL, and deleting a directory tree
 * depth-first.
 */
package com.zalvafen.ahgbjyv2.utils;

import java.io.File;

public class FileUtils {

    /**
     * The last path segment of a path or URL, with its leading "/", e.g.
     * "http://host/a/b.mp4?x=1" gives "/b.mp4". A string without "/" gets one added.
     */
    public static String getFileName(String path) {
        int end = path.indexOf('?');
        if (end < 0) end = path.length();
        // The search starts before '?', so slashes in the query are ignored: "a/b?c=/d" gives
        // "/b".
        int start = path.lastIndexOf('/', end - 1);
        return (start < 0 ? "/" : "") + path.substring(Math.max(start, 0), end);
    }

    //删除目录及其中所有文件
    public static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        // Children are deleted first because a non-empty directory cannot be deleted; if any child
        // fails, this returns false.
        return dir.delete();
    }
}
