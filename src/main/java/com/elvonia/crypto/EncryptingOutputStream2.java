/*
 * Writes a file whose first blockSize bytes are encrypted as one cipher block, while all later
 * bytes are written as they come. Incoming bytes fill buffer until the block is complete, and then
 * the encrypted block goes to disk. A file that never reaches a full block is written in plain
 * form on close. Reopening an existing file resumes from its length and reloads a short file's
 * plain bytes, so its first block can still be completed and encrypted.
 */
package com.elvonia.crypto;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import com.elvonia.h.files.LoggerHolder;

public class EncryptingOutputStream2 extends OutputStream {

    private  FileOutputStream fileStream;
    private static String TAG = "Mp4EncryptedOutputStream";
    private  final int blockSize;
    private  final AesCipher cipher;
    /**
     * Count of content bytes in the file so far, including existing bytes when reopening; it
     * decides whether data still goes into buffer or straight to disk.
     */
    private int position=0;
    /**
     * Holds the first block's plain bytes; it is sized blockSize+16 and the whole array, trailing
     * zeros included, is passed to encrypt.
     */
    private byte[] buffer;

    public EncryptingOutputStream2(String output) throws FileNotFoundException {

        File file = new File(output);

        if(file.exists() && file.length()>0){
            this.position = (int)file.length();
        }

        // find() matches anywhere in the path, so a name like clip.mp4.part also selects the
        // default cipher; any other name uses getEncryptCrypto(false).
        Pattern pattern = Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", Pattern.CASE_INSENSITIVE); // case insensitive
        Matcher matcher = pattern.matcher(output);

        boolean matchFound = matcher.find();
        this.cipher = matchFound ? CryptoFactory.getDefaultEncryptCrypto() : CryptoFactory.getEncryptCrypto(false);
        this.blockSize = cipher.getBufferSize();
        buffer = new byte[blockSize+16];
        boolean append = true;
        if(this.position > 0 && this.position < this.blockSize){
            // A short file holds plain bytes only; load them so the block is rebuilt whole.
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(buffer, 0, this.position);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            // The reloaded bytes will be written again, so the file is truncated instead of
            // appended to.
            append = false;
        }
        // A file that already holds at least a full block is appended to, and later writes take
        // the plain branch because position is not below blockSize.
        fileStream =new FileOutputStream(output, append);
    }
    @Override
    public void close() throws IOException {
        // Fewer than blockSize bytes in all were never encrypted, so they are written in plain
        // form; at exactly blockSize the block was already written by write.
        if(this.position < this.blockSize){
            byte[] partialData = Arrays.copyOfRange(buffer,0, this.position);
            fileStream.write(partialData);
        }
        fileStream.close();
        this.position = 0;
    }

    @Override
    public void flush() throws IOException {
        fileStream.flush();
    }

    @Override
    public void write(int value) throws IOException {
        // Single-byte writes are rejected; data must come through the array form.
        throw new IOException();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            final int oldPosition = this.position;
            final int newPosition = oldPosition + len;

            // Data fits in the open block; the block is encrypted and written only when it fills
            // exactly.
            if(oldPosition < this.blockSize && newPosition <=this.blockSize){
                System.arraycopy(b, off, buffer, oldPosition, len);
                this.position = this.position + len;
                if(this.position == this.blockSize) {
                    byte[] encodedData = cipher.encrypt(buffer);
                    fileStream.write(encodedData);
                }
            } else if(oldPosition < this.blockSize && newPosition > this.blockSize){
                // Example: blockSize 1024, position 1000, len 100 copies 24 bytes, encrypts and
                // writes the block, then writes the remaining 76 from b at off+24 in plain form,
                // ending at position 1100.
                System.arraycopy(b, off, buffer, oldPosition, this.blockSize - oldPosition);
                this.position = this.blockSize;
                byte[] encodedData = cipher.encrypt(buffer);
                fileStream.write(encodedData);

                if(newPosition > this.blockSize){
                    byte[] encodedData2 = Arrays.copyOfRange(b,off + this.position - oldPosition, off + len);
                    fileStream.write(encodedData2);
                    this.position = this.position + encodedData2.length;
                }
            } else {
                // The block is already on disk, so bytes pass through unchanged.
                fileStream.write(b, off, len);
                this.position = this.position + len;
            }

        } catch (IllegalBlockSizeException e) {
            // Cipher failures are logged and surfaced as a bare IOException.
            LoggerHolder.getLogger().getLogger().error(TAG + " write failed " + e.getMessage());
            throw new IOException();
        } catch (BadPaddingException e) {
            LoggerHolder.getLogger().getLogger().error(TAG + " write failed " + e.getMessage());
            throw new IOException();
        }
    }
}
