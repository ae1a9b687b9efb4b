package com.elvonia.crypto;

public class StringCodec {
    public static String encode(String input){
        return new String(org.a.a.a.a.a_2.c(input.getBytes()));
    }

    public static String decodeIfEncoded(String input){
        // Input that a_2.a does not accept is returned unchanged, and both methods use the
        // platform charset.
        if(!org.a.a.a.a.a_2.a(input.getBytes())){
            return input;
        } else {
            return new String(org.a.a.a.a.a_2.d(input.getBytes()));
        }
    }
}
