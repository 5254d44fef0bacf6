/*
 * Saves and loads documents as files named by their ID at the root of drive D. write compresses
 * the bytes with CompressHandler while compressFlag is false, then overwrites the file; read
 * copies the whole file into memory and always decompresses it. Both log and return a failure
 * value (false or null) instead of throwing, and main reads two stored IDs and prints them as
 * text.
 */
package com.alderel.client.test;

import com.alderel.client.util.CompressHandler;
import com.alderel.client.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReadDocument {

    private static boolean compressFlag = false;

    public boolean write(String docID, byte[] data) {

        // Null data fails at once, before any file is opened or created.
        if (null == data) {
            return false;
        }

        FileOutputStream out = null;

        try {

            if (!compressFlag) {
                try {
                    data = CompressHandler.compress(data);
                } catch (IOException e) {
                    Log.e("compress, " + docID + ", " + e);
                    return false;
                }
            }

            String path = getSavedPath(docID);
            File newDoc = new File(path);

            out = new FileOutputStream(newDoc);
            out.write(data);
            out.flush();

        } catch (Exception e) {
            Log.e("write, docID=" + docID + ", " + e);
            return false;
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    public byte[] read(String docID) {

        byte[] data = null;
        BufferedInputStream in = null;

        try {
            String path = getSavedPath(docID);
            byte[] temp = new byte[1024];
            File file = new File(path);
            in = new BufferedInputStream(new FileInputStream(file));
            // Presizing the buffer to the file length avoids regrowth while 1024-byte chunks are
            // appended.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            int _size = 0;
            while ((_size = in.read(temp)) != -1) {
                out.write(temp, 0, _size);
            }
            data = CompressHandler.decompress(out.toByteArray());

            out.close();

        } catch (Exception e) {
            // Any failure, including a missing file or content that does not decompress, yields
            // null.
            Log.e("read, docID=" + docID + ", " + e);
            return null;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return data;
    }

    public String getSavedPath(String docID) {
        return "D:" + File.separator + docID;
    }

    public static void main(String[] argv) {

        ReadDocument rd = new ReadDocument();
        byte[] data = rd.read("b08a89e9f188a82da884b6a6388184b0");
        String content = new String(data); //使用默认字符编码
        System.out.println(content);

        data = rd.read("310e1630308617edff7b1a044b2b9209");
        content = new String(data); //使用默认字符编码
        System.out.println(content);
    }
}
