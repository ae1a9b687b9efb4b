package com.elvonia.crypto;

public class StringCodec {
    public static String encode(String input){
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(input.getBytes()));
    }

    public static String decodeIfEncoded(String input){
        // Input that Base64.isBase64 does not accept is returned unchanged, and both methods use the
        // platform charset.
        if(!org.apache.commons.codec.binary.Base64.isBase64(input.getBytes())){
            return input;
        } else {
            return new String(org.apache.commons.codec.binary.Base64.decodeBase64(input.getBytes()));
        }
    }
}
