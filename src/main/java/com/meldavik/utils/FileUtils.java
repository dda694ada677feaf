/*
 * Creates folders, writes a string as UTF-8 and reads a file back in a named charset. writeFile
 * creates the parent folder first. Both file calls report an I/O failure through their result
 * rather than by throwing.
 */
package com.meldavik.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers for the licence and device-info files.
 */
public class FileUtils {

    public static boolean makeFolders(String path) {
        File folder = new File(path);
        // An existing directory counts as success without calling mkdirs.
        return folder.isDirectory() || folder.mkdirs();
    }

    public static boolean writeFile(String path, String content) {
        try {
            File file = new File(path);
            // The result is not checked: if the folder can't be made, the write fails and false is
            // returned.
            makeFolders(file.getParent());
            // Replaces any existing content of the file.
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The file's text, or null when it cannot be read.
     */
    public static StringBuilder readFile(String path, String charsetName) {
        try {
            // An unknown charset name throws an unchecked exception, which the IOException handler
            // does not catch.
            return new StringBuilder(new String(Files.readAllBytes(new File(path).toPath()),
                    Charset.forName(charsetName)));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
