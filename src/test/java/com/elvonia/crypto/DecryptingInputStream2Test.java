package com.elvonia.crypto;

import static org.junit.Assert.assertArrayEquals;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.platform.PlatformFactory;
import com.elvonia.h.files.LoggerHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Media written through CryptoFactory's encrypting stream reads back whole, up to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class DecryptingInputStream2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void imageOfExactlyOneBlockAndLongerReadsBackAndEnds() throws Exception {
        CoreApplication.setAppContext(RuntimeEnvironment.getApplication());
        LoggerHolder.setPlatformFactory(new PlatformFactory());
        CryptoFactory.setKeys("test-content-key", "AES", "content");
        try {
            readsBack(2048, 2048);
            readsBack(3000, 3000);
            // a download paused inside the first block and resumed
            readsBack(3000, 1000);
        } finally {
            CryptoFactory.reset();
        }
    }

    private void readsBack(int n, int resumeAt) throws Exception {
        File file = new File(tmp.getRoot(), "poster" + n + "_" + resumeAt + ".png");
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            data[i] = (byte) i;
        }
        OutputStream out = CryptoFactory.getEncryptOutputStream(file.getPath());
        out.write(data, 0, resumeAt);
        out.close();
        if (resumeAt < n) {
            out = CryptoFactory.getEncryptOutputStream(file.getPath());
            out.write(data, resumeAt, n - resumeAt);
            out.close();
        }

        InputStream in = new DecryptingInputStream2(file, false);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) != -1; ) {
            read.write(buf, 0, r);
        }
        in.close();
        assertArrayEquals(data, read.toByteArray());
    }
}
