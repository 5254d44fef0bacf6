/*
 * Turns whole byte arrays into zlib streams and back with java.util.zip, collecting output 1024
 * bytes at a time into a buffer that grows as needed. compress and decompress keep no state
 * between calls. Each call ends its own Deflater or Inflater so the native zlib memory is
 * released; decompress does this in a finally block, so it happens even when it throws.
 */
package com.alderel.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression, the format of response bodies, of the "request" param and of stored files.
 */
public class CompressHandler {

    public static byte[] compress(byte[] data) throws IOException {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        // finish() marks the input as complete, which is what lets finished() become true; without
        // it the loop below would never end.
        deflater.finish();
        // Only a starting capacity guess; the stream grows past it for data that compresses
        // poorly.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        out.close();
        return out.toByteArray();
    }

    /**
     * Throws DataFormatException for bytes that are not zlib or that end before the stream does.
     */
    public static byte[] decompress(byte[] data) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // inflate returns 0 with needsInput when the input ran out before the zlib end
                // marker, or with needsDictionary for a preset-dictionary stream; either way no
                // more progress is possible, and without this check the loop would spin forever on
                // truncated data.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("incomplete zlib data");
                }
                out.write(buffer, 0, count);
            }
        } finally {
            inflater.end();
        }
        out.close();
        return out.toByteArray();
    }
}
