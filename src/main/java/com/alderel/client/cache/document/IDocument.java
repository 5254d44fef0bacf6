/*
 * Storage contract for document bytes kept under string ids, with sizes, listing, deletion and
 * startup initialization.
 */
package com.alderel.client.cache.document;

import java.util.List;

public interface IDocument {
    
    boolean write(String docID, byte[] data);

    byte[] read(String docID);
      
    boolean exist(String docID);
      
    boolean delete(String docID);
      
    List<Document> getAllDocument();
      
    int size();
      
    int getDocSize(String docID);
      
    public boolean init();
}
