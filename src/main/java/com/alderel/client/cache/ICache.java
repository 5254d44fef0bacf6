/*
 * Contract for a byte-array cache that stores values under string document ids with expiry times,
 * cleaning, and usage statistics.
 */
package com.alderel.client.cache;

import java.util.Map;

public interface ICache {
	
    void init();
    
    void cache(String docID, byte[] value, long expiredTime);

    byte[] get(String docID);
    
    byte[] get(String docID, boolean directRead);
    
    void clean();
    
    String getDocID(String seed);
    
    void sync();
    
    void compact();
    
    Map<String,String> getStats();
}
