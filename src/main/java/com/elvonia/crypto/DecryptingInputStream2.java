/*
 * Reads a file stored as one cipher-encrypted leading block followed by plain bytes, and presents
 * it as one stream of decrypted content. The constructor picks a cipher, reads and decrypts the
 * first blockSize+16 bytes into header, and leaves the file stream just past them. read and skip
 * then use the logical position: offsets below blockSize are served from header and everything
 * after comes straight from the file. Files shorter than one block skip the cipher and are read as
 * they are, and mark/reset is not supported.
 */
package com.elvonia.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import com.elvonia.h.files.LoggerHolder;

public class DecryptingInputStream2 extends InputStream {

    /**
     * Shared by every read and skip; on a long file it already stands after the encrypted block
     * when the constructor returns, so header bytes and file bytes never overlap.
     */
    public FileInputStream fileStream;
    private static String TAG = "Mp4EncryptedInputStream";
    /**
     * Stays null for files shorter than one block, which are never decrypted.
     */
    private byte[] header ;
    private final int blockSize;
    /**
     * Length of the decrypted content: 16 bytes less than the file for long files, the full file
     * length for short ones; available() is derived from it.
     */
    private final long fileLength;
    private final AesCipher cipher;
    private boolean useRawStream = true;
    /**
     * Logical offset into the decrypted content, not into the file; it decides whether a request
     * is served from header or from the file.
     */
    private int position=0;


    public DecryptingInputStream2(File file, boolean isMp4) throws IOException {
        try {

            // isMp4 chooses the default decrypt cipher, otherwise getDecryptCrypto(false) is used;
            // blockSize comes from the chosen cipher, so the header size depends on this choice.
            this.cipher =  isMp4 ? CryptoFactory.getDecryptCryptoDefault() : CryptoFactory.getDecryptCrypto(false);
            this.blockSize = cipher.getBufferSize();
            fileStream =new FileInputStream(file);
            // A file shorter than blockSize holds only plain bytes, so useRawStream is cleared and
            // every read and skip goes straight to the file.
            if(file.length() < this.blockSize){
                useRawStream = false;
                this.fileLength = file.length();
            }else {
                this.fileLength = file.length() - 16;
                // The encrypted block takes blockSize+16 bytes on disk, which is also why 16 is
                // subtracted from the file length above.
                byte[] buffer = new byte[blockSize+16];
                if(fileStream.read(buffer, 0, blockSize+16) == -1){
                    throw new IOException();
                }
                header = cipher.decrypt(buffer);
            }
        } catch (IllegalBlockSizeException e) {
            // Each cipher failure is logged, the file is closed if it was opened, and a bare
            // IOException is thrown, so callers only ever see IOException.
            LoggerHolder.getLogger().getLogger().error(TAG + " Mp4EncryptedInputStream failed " + e.getMessage());
            if (fileStream != null) fileStream.close();
            throw new IOException();
        } catch (BadPaddingException e) {
            LoggerHolder.getLogger().getLogger().error(TAG + " Mp4EncryptedInputStream failed " + e.getMessage());
            if (fileStream != null) fileStream.close();
            throw new IOException();
        } catch (UnsupportedEncodingException e) {
            LoggerHolder.getLogger().getLogger().error(TAG + " Mp4EncryptedInputStream failed " + e.getMessage());
            if (fileStream != null) fileStream.close();
            throw new IOException();
        } catch (IOException e) {
            // The file is closed before rethrowing so a failed construction does not leave the
            // descriptor open.
            if (fileStream != null) fileStream.close();
            throw e;
        }
    }

    @Override
    public int available() {
        return (int) (this.fileLength - this.position);
    }

    @Override
    public void close() throws IOException {
        fileStream.close();
        this.position = 0;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() {
        return 0;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if(!useRawStream){
            len = fileStream.read(b, off, len);
        } else {
            final int oldPosition = this.position;
            final int newPosition = oldPosition + len;

            // Three cases by logical position: the request lies wholly inside header, straddles
            // the header end, or lies wholly past it.
            if(oldPosition < this.blockSize && newPosition <= this.blockSize){
                // requested range lies inside the decrypted header
                System.arraycopy(header, oldPosition, b, off, len);
            } else if(oldPosition < this.blockSize && newPosition > this.blockSize){
                // first part from the decrypted header, the rest straight from the file
                int headerPart = this.blockSize - oldPosition;
                // Example: blockSize 1024, position 1000, len 100 copies 24 header bytes and asks
                // the file for 76; if the file returns 76, position becomes 1100 and 100 is
                // returned. End of file counts as zero file bytes, so only the header part is
                // reported.
                System.arraycopy(header, oldPosition, b, off, headerPart);
                int read = fileStream.read(b, off + headerPart, len - headerPart);
                len = Math.max(read, 0) + headerPart;
                this.position = oldPosition + len;
                return len;
            } else {
                // Past the header, logical offset blockSize matches file offset blockSize+16, and
                // no adjustment is needed because the file stream already stands at that point.
                len = fileStream.read(b, off, len);
                // End of file or an empty read is returned as is and leaves position unchanged.
                if(len <= 0){
                    return len;
                }
            }
        }
        this.position = this.position + len;
        return len;
    }

    @Override
    public long skip(long n) throws IOException {
        // Short files skip the file directly, and position moves by the bytes actually skipped.
        if(!useRawStream){
            long skipped = fileStream.skip(n);
            this.position = (int) (this.position + skipped);
            return skipped;
        }
        final int oldPosition = this.position;
        if(oldPosition < this.blockSize){
            // Inside the header the file is not touched; only position moves, and the full n is
            // reported.
            if(oldPosition + n < this.blockSize){
                this.position = (int) (oldPosition + n);
                return n;
            }
            // Example: blockSize 1024, position 1000, n 100 sets position to 1100 and returns 24
            // plus whatever the file skips of the remaining 76; position moves by n even if the
            // file skips fewer.
            this.position = (int) (oldPosition + n);
            // the file stream already stands right after the header
            return (this.blockSize - oldPosition) + fileStream.skip(n - (this.blockSize - oldPosition));
        }
        this.position = (int) (oldPosition + n);
        // Beyond the header, position again moves by the full n, while the return value is the
        // file's own count.
        return fileStream.skip(n);
    }
}
