/*
 * Holds the current key and algorithm name in static fields and builds AesCipher instances and
 * encrypting or decrypting file streams from them, so every stream created after setKey or setKeys
 * uses that key until reset clears it. The stream type is chosen by the file path's extension:
 * media and image names get the "2" stream classes, document-like names get
 * EncryptingOutputStream, which writes a ".len" file beside the data, and DecryptingInputStream,
 * which reads that length back. Decryption recognizes media through a pattern taken from
 * configuration. Unmatched paths and failures give null; failures are logged rather than thrown.
 */
package com.elvonia.crypto;

import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CryptoFactory {
    
	/**
	 * Keyed by caller-given names plus "algo"; a later put under the same name replaces the
	 * earlier value. CryptoUtils.configureKeys reads "content" and "algo" back from here.
	 */
	public static HashMap<String, String> keyMap=new HashMap<String,String>();
	static private String tag="CryptoFactory";
  
    /**
     * Current key used by every cipher built below; null means no key has been set.
     */
    static String key=null;
    static String algorithm=null;
    
    public static void setKey(String pKeys,String name)
    {
    
    	 key=pKeys;
    	 keyMap.put(name, pKeys);
    }
    
    /**
     * Also stores the algorithm under the fixed name "algo", so a key passed with the name "algo"
     * is overwritten by the algorithm.
     */
    public static void setKeys(String pKeys,String algorithm,String name)
    {
    
    	 CryptoFactory.key=pKeys;
    	 CryptoFactory.algorithm=algorithm;
    	 keyMap.put(name, pKeys);
    	 keyMap.put("algo", algorithm);
    }
    
    public static boolean hasKey()
    {
    	if(key!=null)
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    public static OutputStream getEncryptOutputStream(String path)
    {
    	try {
    		
    		 // The media list is tried first and find() matches the extension anywhere,
    		 // case-insensitively: "clip.MP4" and even "a.mp4.txt" or "a.tsx" are taken here and
    		 // never reach the document list.
    		 Pattern SUFFIX_PATTERN = Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4|\\.png|\\.jpeg|\\.jpg)", Pattern.CASE_INSENSITIVE);
    	        Matcher matcher = SUFFIX_PATTERN.matcher(path);
    	        if(matcher.find()){
    	        	return new EncryptingOutputStream2(path);
    	        }
    	        
    	        
    	        SUFFIX_PATTERN = Pattern.compile("(.*)(\\.m3u8|\\.quiz|\\.pdf|\\.toc|\\.txt|\\.page|\\.json|\\.css|\\.html|\\.js|\\.cid|\\.lic)", Pattern.CASE_INSENSITIVE);
    	        matcher = SUFFIX_PATTERN.matcher(path);
    	        if(matcher.find()){
    	        	return new EncryptingOutputStream(path);
    	        }

		} catch (Exception e) {    			
			LoggerHolder.getLogger().getLogger().error(tag+" getDecryptCrypted InputStream "+e.getMessage());
		}
    	
    	// Reached for extensions in neither list and after a logged failure.
    	return null;
    }
    
    public static AesCipher getEncryptCrypto(int buferSize,boolean padding)
    {   
    	 // Encryption needs a non-empty key, while getDecryptCrypto below accepts any non-null
    	 // key, including an empty one.
    	 if(key!=null && key.length()>0)
    	 {
    		// Builds one cipher at a time across all callers of this class.
    		synchronized (CryptoFactory.class) 
    		{
				  try {
					  
					   // An exception from key derivation is caught below and turns into a null
					   // return, so callers get null both when no key is set and when construction
					   // fails.
					   return new AesCipher(key, true, buferSize,padding);
						
				} catch (Exception e) {			
					LoggerHolder.getLogger().getLogger().error(tag+" getEncryptCrypto failed "+e.getMessage());
				}
			}
    	 }
    	 
    	 return null;
    }
    
    public static AesCipher getDecryptCrypto(int buferSize,boolean padding)
    { 
    	 if(key!=null)
    	 {
    		synchronized (CryptoFactory.class) 
    		{
				  try {
					  
					   return new AesCipher(key, false, buferSize,padding);
						
				} catch (Exception e) {			
					LoggerHolder.getLogger().getLogger().error(tag+" getDecryptCrypto failed "+e.getMessage());
				}
			}
    	 }
    	
    	 return null;
    }
    
    
    public static InputStream getDecryptInputStream(String path,String encrypyPath) 
    { 
    	try {
    	  // Media paths are recognized by the configured "medialist" pattern; among them ts, mp3,
    	  // mp4 and emp4 pass true to DecryptingInputStream2 and all others, such as images, pass
    	  // false.
    	  Pattern SUFFIX_PATTERN = Pattern.compile(AppConfig.getInstance().getValue("medialist"), Pattern.CASE_INSENSITIVE);
    	  Matcher matcher = SUFFIX_PATTERN.matcher(path);
          if(matcher.find()){
        	  
        	        SUFFIX_PATTERN = Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", Pattern.CASE_INSENSITIVE);
             	    matcher = SUFFIX_PATTERN.matcher(path);
                   if(matcher.find()){
                       return new DecryptingInputStream2(new File(encrypyPath),true);
                   }
                   else{
                       return new DecryptingInputStream2(new File(encrypyPath),false);
                   }
          }
        
          // This document list differs from the encrypt side: it includes .zip but not .lic.
          SUFFIX_PATTERN = Pattern.compile("(.*)(\\.m3u8|\\.quiz|\\.pdf|\\.toc|\\.txt|\\.page|\\.json|\\.css|\\.html|\\.js|\\.cid|\\.zip)", Pattern.CASE_INSENSITIVE);
          matcher = SUFFIX_PATTERN.matcher(path);
          if(matcher.find()){
        	
        	// Ends up as the ".len" file holding the plaintext length; when that file exists its
        	// absolute path is used, otherwise the unresolved name is passed on.
        	String encypath=null;
        	
      	  String pathUrl=null;
      	    
  		  if(Boolean.parseBoolean(AppConfig.getInstance().getValue("PATH_ENCODE")))
  		  {	  
  			 // For paths containing "sdcardmaker" the length file is looked up beside the
  			 // encrypted file instead of beside the requested path.
  			 if (path.contains("sdcardmaker")) {
                  pathUrl = FileUtils.encodeDocumentPath(encrypyPath + ".len");
 			  } else {
                  pathUrl = FileUtils.encodeDocumentPath(path + ".len");
 			  }
    		 encypath=pathUrl;
    		 
    		 File lenFile= FileUtils.resolveDocumentFile(pathUrl);
    	
         	 if(lenFile.exists())
         	 {
         	    encypath=lenFile.getAbsolutePath();   	
         	 }
  		  }
  		  else
  		  {
  			if (path.contains("sdcardmaker")) {
  				pathUrl=encrypyPath + ".len";
  			} else {
  				// Example: a relative path "doc/a.txt" becomes the working directory's absolute
  				// "doc/a.txt.len".
  				pathUrl=new File(path).getAbsolutePath() + ".len";
  			}
  			encypath=pathUrl;
  			File lenFile=FileUtils.resolveDocumentFile(pathUrl);
  			if(lenFile.exists())
  			{
          	  encypath=lenFile.getAbsolutePath();	
  			}
  		  }
  		
          return new DecryptingInputStream(new File(encrypyPath),new File(encypath));
          }  
    	} 
    	catch (Exception e) 
    	{
    	    LoggerHolder.getLogger().getLogger().error(tag+" getEncrypted Inputstream failed "+e.getMessage());
       	}
    
    	return null;
    }
    

    /**
     * Convenience overloads fixing bufferSize at 2048 or 64*1024 = 65536 bytes; AesCipher only
     * stores that value.
     */
    public static AesCipher getDecryptCrypto(boolean padding)
    { 
    	 return getDecryptCrypto(2048,padding);
    }
    
    public static AesCipher getEncryptCrypto(boolean padding)
    { 
    	 return getEncryptCrypto(2048,padding);
    }
    
    public static AesCipher getDecryptCryptoDefault()
    { 
    	 return getDecryptCrypto(64*1024,false);
    }
    
    
    public static AesCipher getDefaultEncryptCrypto()
    {
    	 return getEncryptCrypto(64*1024,false);
    }
    
    /**
     * After this hasKey returns false and both cipher getters return null until a key is set
     * again.
     */
    public static void reset(){
    	key=null;
    	algorithm=null;
    	keyMap.clear();
    }
}
