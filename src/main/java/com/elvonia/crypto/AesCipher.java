/*
 * Wraps one javax.crypto AES cipher in CBC mode, with PKCS5 padding or none, whose key is derived
 * from a password by PBKDF2 with HMAC-SHA1. The constructor stores the password, uses its bytes as
 * the salt and calls init once to fix the cipher in encrypt or decrypt mode. After that, encrypt
 * and decrypt run whole byte arrays through that same cipher by way of cipher streams. Switching
 * direction needs a new instance, because init returns at once when a cipher already exists.
 */
package com.elvonia.crypto;

import com.elvonia.h.files.LoggerHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	static private String tag="Crypto";
    String password=null;
    byte[] salt=null;
    /**
     * Key length handed to PBKDF2, in bits; 128 bits gives a 16-byte AES key.
     */
    private final int keyBits = 128;
    private final int iterations = 512;
    /**
     * Only stored and returned by getBufferSize; the stream code below sizes its own buffers.
     */
    private final int bufferSize;
    private final int chunkSize = 1024;
    Cipher cipher=null;
    boolean padding=false;
    
    public int getBufferSize() {
		return bufferSize;
	}
    
	/**
	 * Fixed 16-byte initialization vector, exactly one AES block, used for both directions so
	 * encryption and decryption start from the same IV.
	 */
	byte[] iv = { 0x1, 0x5, 0x12, 0x23, 0x44, 0x25, 0x56, 0x37, 0x28, 0x19, 0x1a,
	            0x2b, 0x2c, 0x2d, 0x2e, 0x2f };

    
    public AesCipher(String password,boolean isEncrypt ,int bufferSize,boolean padding) {
    	System.currentTimeMillis();
    	this.password=password;
    	// The salt is the password's bytes in the platform default charset, so the same password
    	// always derives the same key.
    	salt=password.getBytes();
    	this.bufferSize=bufferSize;
    	this.padding=padding;
    	if(isEncrypt)
    	{
    	   init(true);	
    	}
    	else
    	{
    	   init(false);
        }
    }
    
    public void init(boolean isEncrypt) {
    	
        
    	try {
        	// Returns early when a cipher is already set, so a later call asking for the other
        	// direction leaves the mode unchanged.
        	if(cipher != null){
        		return;
        	}
			synchronized (this) {
	        	cipher=(padding ? Cipher.getInstance("AES/CBC/PKCS5Padding") : Cipher.getInstance("AES/CBC/NoPadding"));
	            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
	            // Derives keyBits bits from the password over the given number of rounds; the raw
	            // secret is rewrapped as an AES key on the next line.
	            SecretKey tmp = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, keyBits));
	            SecretKeySpec key = new SecretKeySpec(tmp.getEncoded(), "AES");
	            if(isEncrypt)
	            {   //isEncrypt
	                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));	
	            }
	            else
	            {
	                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
	            }
	        }           
        } 
    	catch (InvalidAlgorithmParameterException e) {
            // Failures are logged and rethrown as IllegalStateException, which propagates out of
            // the constructor to the caller.
            LoggerHolder.getLogger().getLogger().error(tag+" setEncrypt failed "+e.getMessage());
            throw new IllegalStateException(tag+" setEncrypt failed", e);

        } 

    	catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag+" setEncypt failed "+e.getMessage());
            throw new IllegalStateException(tag+" setEncypt failed", e);
        }
    
    }

    public byte[] encrypt(byte[] bytes) throws IOException, IllegalBlockSizeException, BadPaddingException {
            // Encrypt
        
    	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Closing the CipherOutputStream finishes the cipher and writes the last block, so the
            // bytes are read only after close; with padding, 20 input bytes come out as 32.
            CipherOutputStream cout = new CipherOutputStream(bout, cipher);
	        cout.write(bytes);
            cout.flush();
            cout.close();
            byte[] encryptedBytes = bout.toByteArray();
            bout.close();
            return encryptedBytes;
    }

    public Cipher getCipher() {
		return cipher;
	}

	
    public byte[] decrypt(byte[] bytes) throws IOException, IllegalBlockSizeException, BadPaddingException {

           // Decrypted data is copied out in reads of up to 1024 bytes from the CipherInputStream,
           // which finishes the cipher when the source array is exhausted.
           byte[] buffer = new byte[1024];
           ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
           CipherInputStream cis = new CipherInputStream(bin, cipher);
            
           ByteArrayOutputStream bout = new ByteArrayOutputStream();
           int len=-1;
           try
           {
        	    while((len = cis.read(buffer)) > 0)
                {
                    // Copies exactly len bytes into a fresh array so the unused tail of buffer is
                    // never written out.
                    byte[] traget=new byte[len];
                  for (int j = 0; j < len; j++) 
                   {
                      byte b = buffer[j];
                      traget[j]=b;
                   }
                 bout.write(traget);
                }
            }
           catch(Exception ex)
           {
        	   // Any failure while reading is logged and rethrown as IOException with the cause
        	   // attached.
        	   LoggerHolder.getLogger().getLogger().error(tag+" deEncypt failed "+ex.getMessage());
        	   throw new IOException(tag+" deEncypt failed", ex);
           }
        
        cis.close();
        
        bout.flush();
        byte[] decryptedBytes = bout.toByteArray();
        bout.close();
        return decryptedBytes;

    }


    
	 

}
