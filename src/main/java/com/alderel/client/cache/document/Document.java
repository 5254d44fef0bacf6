/*
 * Plain holder for one cached document's id, size in bytes, last visit time and expiry time. The
 * times are millisecond timestamps as set by the caller. SimpleCache sorts these by lastVisitTime
 * for least recently used removal, and by id to compare the files against the index.
 */
package com.alderel.client.cache.document;

/**
 * data model of document 
 */
public class Document {
    private String id = null;
    private long lastVisitTime = 0;
    private long expiredTime = 0;
    /**
     * Filled from the file length by FileDocument.getAllDocument.
     */
    private int size = 0;
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public long getLastVisitTime() {
        return lastVisitTime;
    }
    
    public void setLastVisitTime(long lastVisitTime) {
        this.lastVisitTime = lastVisitTime;
    }
    
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public long getExpiredTime() {
        return expiredTime;
    }
}
