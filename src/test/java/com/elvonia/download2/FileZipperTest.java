package com.elvonia.download2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileZipperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsNestedFolderWithRelativeNames() throws Exception {
        File src = tmp.newFolder("upload");
        write(new File(src, "app.db"), "tables");
        File sub = new File(src, "databases");
        sub.mkdirs();
        write(new File(sub, "journal"), "wal");
        File zip = tmp.newFile("backup.zip");

        new FileZipper().zipFile(src.getPath(), zip.getPath());

        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                entries.put(e.getName(), out.toString("UTF-8"));
            }
        }
        assertArrayEquals(new String[] {"app.db", "databases/", "databases/journal"},
                entries.keySet().toArray(new String[0]));
        assertEquals("tables", entries.get("app.db"));
        assertEquals("wal", entries.get("databases/journal"));
    }

    private static void write(File f, String s) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
