/*
 * Converts between bytes and Base64 text with Commons Codec, using the platform default charset
 * for the String conversions.
 */
package com.alderel.client.util;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class Base64Handler {

    public static String encode(byte[] info){
        return new String(Base64.encodeBase64(info));
    }

    public static byte[] decodeBuffer(String singedStr)
                    throws IOException {
        return Base64.decodeBase64(singedStr.getBytes());
    }
}
