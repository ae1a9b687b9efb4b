/*
 * Decrypts a file or stream through the cipher from CryptoFactory.getDecryptCrypto(true), so a key
 * must be set before construction. It tracks how many plaintext bytes remain, starting from a
 * length read from a ".len" file or passed in directly, and reports that count from available()
 * while read and skip subtract what they return.
 */
package com.elvonia.crypto;

import com.elvonia.h.files.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

public class DecryptingInputStream extends InputStream {

	private CipherInputStream cipherStream;
	private InputStream source;
	private int remaining = 0;
	
	public DecryptingInputStream(File file,File lenFile) throws FileNotFoundException{
		source = new FileInputStream(file);
		remaining = readLength(lenFile);
		cipherStream = new CipherInputStream(source, CryptoFactory.getDecryptCrypto(true).getCipher());
	}
	
	public DecryptingInputStream(InputStream in, int len) {
		source = in;
		remaining = len;
		cipherStream = new CipherInputStream(source, CryptoFactory.getDecryptCrypto(true).getCipher());
	}

	/**
	 * The file holds the length as decimal text; line breaks are stripped before parsing, so
	 * "1500\r\n" gives 1500, while other whitespace or text makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static int readLength(File file) {
		String length = FileUtils.readFileToString(file.getAbsolutePath());
		return Integer.valueOf(length.replace("\n", "").replace("\r", ""));
	}

	@Override
	public int available() {
		return remaining;
	}

	@Override
	public void close() throws IOException {
		try
		{
		// A failure closing the cipher stream is printed rather than thrown, so the source is
		// still closed afterwards.
		if (cipherStream != null) {
			cipherStream.close();
			cipherStream = null;
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if (source != null) {
			source.close();
			source = null;
		}
	}

	@Override
	public boolean markSupported() {
		return cipherStream.markSupported();
	}

	@Override
	public int read() {
		return 0;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int read = cipherStream.read(b);
		// The count is only reduced while it is positive, so once it reaches zero or below it
		// stays there.
		if(read>0 && remaining>0){
			remaining = remaining - read;
		}
		return read;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = cipherStream.read(b, off, len);
		if(read>0 && remaining>0){
			remaining = remaining - read;
		}
		return read;
	}

	@Override
	public long skip(long n) throws IOException {
		// skips by reading and discarding decrypted data
		int total = 0;
		int read = 0;
		byte[] buffer = new byte[1024];
		// Skips by decrypting into a scratch buffer: n = 2500 reads at most 1024, 1024 and 452
		// bytes. End of stream stops the loop early, and the count actually skipped is returned.
		while (read != -1 && n > 0) {
			read = cipherStream.read(buffer, 0, (int) Math.min(n, buffer.length));
			if (read > 0) {
				total = total + read;
				n = n - read;
			}
		}
		if(total>0 && remaining>0){
			remaining = remaining - total;
		}
		return total;
	}

}
