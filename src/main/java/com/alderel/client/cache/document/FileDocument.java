/*
 * Stores each document as a file named by its id directly under the configured cache.dir. Data is
 * compressed on write unless request.compact is true, and is always decompressed on read. A static
 * running total of bytes on disk, set by a directory scan in init and adjusted by write and
 * delete, is what size reports to the cache for its clean thresholds. The total is shared by all
 * instances, and no method synchronizes access to it.
 */
package com.alderel.client.cache.document;

import com.alderel.client.util.CompressHandler;
import com.alderel.client.util.Config;
import com.alderel.client.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileDocument implements IDocument {
    /**
     * Running byte total of the files in cache.dir; it is updated incrementally instead of
     * rescanning the directory.
     */
    public static volatile int size = 0;
    
    @Override
    public boolean init() {
        try {
            // Throws if the directory cannot be listed, and returning false then makes SimpleCache
            // close the cache.
            FileDocument.calcSize();
            return true;
        }
        catch (Exception e) {            
            e.printStackTrace();
            return false;
        }                
    }
    
    /**
     * write data to document
     * @param docID document id
     * @param data data need to be wrote
     * @return true, if success
     */
    public boolean write(String docID, byte[] data) {
    	if (data == null) return false;
        FileOutputStream out = null;
        try {
        	// Compression is skipped only when request.compact is true; a compression failure
        	// aborts the write before any file is touched.
        	if (!Config.getBool("request.compact")) {
        		try {
					data = CompressHandler.compress(data);
				} catch (IOException e) {
                    Log.e("compress, " + docID + ", " + e); 
                    return false;
				}
        	}
        	
            String path = getSavedPath(docID);
            File newDoc = new File(path);
            if (!newDoc.getParentFile().exists()) {
                // A missing parent directory holds no files, so the running total starts again
                // from zero before it is recreated.
                FileDocument.size = 0;
                newDoc.getParentFile().mkdirs();
            }
            
            // An existing file is overwritten, so its old length must leave the total; 0 if the
            // document is new.
            int oriSize = 0;
            if (newDoc.exists()) {
                oriSize = (int)newDoc.length();
            }
                        
            out = new FileOutputStream(newDoc);   
            out.write(data);
            out.flush();
            
            // For example, replacing a 300-byte file with a 120-byte one lowers size by 180.
            FileDocument.size = FileDocument.size - oriSize + (int)newDoc.length();
        } catch (Exception e) {
            Log.e("write, docID=" + docID + ", " + e); 
            return false;
        } finally {
            if (out != null) {
                try {
                out.close();                
                } catch (IOException e) {}
            }
        }
                
        return true;
    }

    /**
     * read data from document 
     * @param docID document id
     * @return data
     */
    public byte[] read(String docID){
    	byte[] data = null;
        BufferedInputStream in = null;
        try {
            String path = getSavedPath(docID);
            int _size;
            byte[] temp = new byte[1024];
            File file = new File(path);
            in = new BufferedInputStream(new FileInputStream(file));
            // Sized to the file length to avoid regrowing the buffer, then filled in 1 KB chunks.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int)file.length());            
            while ((_size = in.read(temp)) != -1) {
                out.write(temp, 0, _size);
            }
            
            // The whole file is decompressed at once; a missing file or bad data ends in the
            // catch, and null is returned.
            data = CompressHandler.decompress(out.toByteArray());
            out.close();
        }
        catch (Exception e) {
            Log.e("read, docID=" + docID + ", " + e); 
            return null;
        } finally {
            if (in != null) {
                try {
                in.close();                
                } catch (IOException e) {}
            }
        }
        
        return data;
    }

    /**
     * test whether document exist or not
     * @param docID document id
     * @return true, if exist 
     */
    public boolean exist(String docID){
    	boolean flag = false;
        try {
            String path = getSavedPath(docID);
            File file = new File(path);
            flag = file.exists();
        }
        catch (Exception e) {
            // Any exception is logged and reported as not existing.
            Log.e("test, docID=" + docID + ", " + e); 
        }
        
        return flag;
    }

    /**
     * delete spcified document
     * @param docID document id
     * @return true, if success 
     */
    public boolean delete(String docID){
        try {
            File file = new File(getSavedPath(docID));
            // The length is taken before deleting because a deleted file reports length 0.
            int fileLength = (int)file.length();
            if (file.exists()) {
                file.delete();
                // The total drops only if the file existed, so deleting a missing document leaves
                // size unchanged and still returns true.
                FileDocument.size -= fileLength;
            }
        }
        catch (Exception e) {
            Log.e("delete, docID=" + docID + ", " + e); 
            return false;
        }
        
        return true;
    }
    
    /**
     * get all document
     * @return document list
     */
    public List<Document> getAllDocument(){
        List<Document> allDoc = null;
        try {                    
            allDoc = new ArrayList<Document>();
            File dir = new File(Config.getItem("cache.dir"));
            // Returns null, not an empty list, when cache.dir is not a directory.
            if (!dir.isDirectory()){
                Log.e("cache.dir is not dir, " + Config.getItem("cache.dir"));
                return null;
            }
            
            File[] files = dir.listFiles();
            // Only regular files become documents, with the file name as id; subdirectories are
            // logged and skipped.
            for (File file : files) {
                if (file.isFile()){
                    Document doc = new Document();
                    doc.setId(file.getName());
                    doc.setSize((int)file.length());
                    allDoc.add(doc);
                }
                else if (file.isDirectory()) {
                    Log.e("cache.dir exist directory: " + file.getName() + ", please check");                    
                }
            }
        }
        catch (Exception e) {
            // After an exception, the documents collected so far are still returned.
            Log.e("get all doc, " + e);                        
        }
        
        return allDoc;
    }
    
    /**
     * get the total size of cached documents
     * @return size in bytes
     */
    public int size(){
        // Returns the running total, not a fresh measurement of the directory.
        return FileDocument.size;
    }
    
    /**
     * get file size of specified document 
     * @param docID document id
     * @return file size
     */
    public int getDocSize(String docID){
        try {
            File file = new File(getSavedPath(docID));
            // A missing document counts as 0 bytes, so clean can subtract its size without a
            // check.
            if (!file.exists()){
                return 0;
            }            
            return (int)file.length();
        }
        catch (Exception e) {
            Log.e("get doc size, docID=" + docID + ", " + e);                        
        }
        
        return 0;
    } 
    
    public String getSavedPath(String docID) {
        // The id is used as-is as the file name, so every document sits flat in cache.dir.
        return Config.getItem("cache.dir") + File.separator + docID;
    }
    
    public static void calcSize() {
		File dir;
		// Resets the shared total and recomputes it from the lengths of the regular files in
		// cache.dir, creating the directory first if it is missing.
		FileDocument.size = 0;
		dir = new File(Config.getItem("cache.dir"));
		if (!dir.exists()) dir.mkdirs();
		if (!dir.isDirectory()) {
		    FileDocument.size = 0;
		    Log.e(Config.getItem("cache.dir") + " is not dir, cache will fail");
		}
		
		File[] files = dir.listFiles();
		for (File file : files) {
		    if (file.isFile()) {
		        FileDocument.size += file.length();
		    }
		    else if (file.isDirectory()) {
		        Log.e("cache.dir exist directory: " + file.getName() + ", please check");                    
		    }
		}
    }
}
