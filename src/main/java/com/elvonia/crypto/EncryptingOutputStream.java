/*
 * Encrypts everything written into the file at the given path with the cipher from
 * CryptoFactory.getEncryptCrypto(true), counting plaintext bytes; close writes that count as
 * decimal text to path + ".len", the file DecryptingInputStream reads back.
 */
package com.elvonia.crypto;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.CipherOutputStream;

public class EncryptingOutputStream extends OutputStream {
	private CipherOutputStream cipherStream;
	/**
	 * Counts plaintext bytes, not ciphertext; with padding the stored file is larger, e.g. 20
	 * bytes written become 32 on disk.
	 */
	private int written = 0;
	FileOutputStream fout = null;
    private String path;
	public EncryptingOutputStream(String path) throws FileNotFoundException {
		
        this.path=path;
        this.fout=new FileOutputStream(path);
        this.cipherStream = new CipherOutputStream(this.fout, CryptoFactory.getEncryptCrypto(true).getCipher());

	}

	@Override
	public void close() throws IOException {
		
		FileOutputStream fout2 = new FileOutputStream(path+".len");
		fout2.write(new Long(written).toString().getBytes());
		fout2.close();
		// Closing the cipher stream writes the final padded block into fout.
		cipherStream.close();
		fout.close();
	}

	@Override
	public void flush() throws IOException {
		cipherStream.flush();
	}

	@Override
	public void write(int b) throws IOException {
		cipherStream.write(b);
		written = written + 1;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
	    	cipherStream.write(b, off, len);
		    written = written + len;	
	}

}
