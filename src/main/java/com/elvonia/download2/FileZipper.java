package com.elvonia.download2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a directory tree into one zip file. Entry names are the paths relative to the source
 * directory. A source that is a plain file becomes a single entry.
 */
public class FileZipper {

    public void zipFile(String sourceDir, String zipPath) throws IOException {
        File source = new File(sourceDir);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            if (source.isDirectory()) {
                addDirectory(source, "", zos);
            } else {
                addFile(source, source.getName(), zos);
            }
        } finally {
            zos.close();
        }
    }

    private void addDirectory(File dir, String prefix, ZipOutputStream zos) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                addDirectory(child, name + "/", zos);
            } else {
                addFile(child, name, zos);
            }
        }
    }

    private void addFile(File file, String name, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                zos.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        zos.closeEntry();
    }
}
