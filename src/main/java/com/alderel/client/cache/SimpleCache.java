/*
 * Caches byte arrays as files through a FileDocument, with a CacheIndex recording each id's expiry
 * and last visit time. All state is static, so every SimpleCache instance shares the same store,
 * index, locks and counters. A write goes to the file first and then to the index. A lookup checks
 * the index before reading the file and records the visit. When the stored total passes a start
 * threshold, clean removes expired entries and then the least recently visited ones down to a stop
 * threshold. A per-id lock map keeps clean from deleting files that are being read or written.
 */
package com.alderel.client.cache;

import com.alderel.client.cache.document.Document;
import com.alderel.client.cache.document.FileDocument;
import com.alderel.client.cache.document.IDocument;
import com.alderel.client.cache.index.CacheIndex;
import com.alderel.client.cache.index.ICacheIndex;
import com.alderel.client.util.Config;
import com.alderel.client.util.Log;
import com.alderel.client.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class SimpleCache implements ICache {

    /**
     * Holds ids currently being read or written; a present entry (always true) means the id is
     * locked. Check-and-set happens inside synchronized blocks on this map.
     */
    private static ConcurrentHashMap<String,Boolean> fileLock = new ConcurrentHashMap<String,Boolean>();
    /**
     * Lets only one thread clean at a time; others skip instead of waiting.
     */
    private static ReentrantLock cleanLock = new ReentrantLock();
    /**
     * Counts clean runs so that every hundredth run also checks the files against the index.
     */
    private static volatile int cleanCount = 0;
    private static ICacheIndex indexHandler = new CacheIndex(Config.getItem("database.file"));
    private static IDocument document = new FileDocument();
    /**
     * Stays false after a failed init, which turns every public cache operation into a no-op or a
     * null result.
     */
    private static boolean open = true;
    /**
     * Counted on each file read attempt once its lock is held, including direct reads, while
     * requestCounts counts only index lookups.
     */
    private static volatile int hitCounts = 0;
    private static volatile int requestCounts = 0;
    private static volatile int writeCounts = 0;
    
    @Override
    public void init() {
    	
        // The document store is initialized only if the index database opened, and open needs both
        // to succeed.
        open = indexHandler.initDatabase();
        if (open) {
        	open = document.init();
        }
        
        if (!open){
        	Log.e("close cache, pleash check init");
        }
    }

    @Override
    public void cache(String docID, byte[] value, long expiredTime) {
        if (!open) return;
        Log.v(docID + "=>" + value);
        
        // Values larger than cache.maxAllowPacket are dropped without being stored.
        if (Config.getSize("cache.maxAllowPacket") < value.length) {
            Log.v("skip " + docID);
            return;
        }

        write(docID, value, expiredTime);
        // For example, with cache.size of 100 MB and a start rate of 0.8, a clean is triggered
        // once the stored files exceed 80 MB.
        if (Config.getSize("cache.size") *  Config.getRate("cache.clean.start") < document.size()) {
            Log.i("clean cache, size=" + document.size());            
            clean();
        }
    }

    @Override
    public byte[] get(String docID) {
        if (!open) return null;
        requestCounts++;
        // An id with no index entry counts as a miss even if its file exists; only index hits go
        // on to read the file.
        Document doc = indexHandler.getByDocID(docID);
        if (doc == null) {
            return null;
        }
        
        return read(docID);
    }
    
    @Override
    public byte[] get(String docID, boolean directRead) {
        if (!open) return null;
        
        // With directRead the index check is skipped, so the file is read even without an index
        // entry, and requestCounts is not increased.
        if (!directRead)
            return get(docID);
        else
            return read(docID);
    }
    
    @Override
    public void clean() {
        if (!open) return;
        
        // tryLock returns at once if another thread is cleaning, so callers from cache never block
        // here.
        if (cleanLock.tryLock()) {
            try {
                cleanCount++;
                Log.i("clean cache, cleanCount=" + cleanCount);                   
                int currentSize = document.size();
                int maxSize = (int) (Config.getSize("cache.size") *  Config.getRate("cache.clean.stop"));
                List<String> expiredDocument = new ArrayList<String>();
                long currentTime = new Date().getTime();
                // Expired documents are always removed, and their sizes are subtracted first to
                // see whether that alone brings the total under maxSize.
                List<Document> expiredDoc = indexHandler.getExpiredDoc(currentTime);
                for (Document doc : expiredDoc) {
                    currentSize = currentSize - document.getDocSize(doc.getId());
                    expiredDocument.add(doc.getId());
                }
                
                // For example, with 90 MB stored, 5 MB expired and maxSize of 70 MB, 85 MB
                // remains, so least recently visited documents are added until at most 70 MB would
                // remain.
                if (currentSize > maxSize) {
                    lruDoc(currentSize, maxSize, currentTime, expiredDocument);
                }
                
                // Deleting under the map's monitor stops getFileLock from locking an id partway
                // through its deletion; ids locked by a reader or writer are left for a later
                // clean.
                synchronized(fileLock) {
                    for (String docID : expiredDocument) {
                        if (fileLock.containsKey(docID) && fileLock.get(docID).booleanValue()) {
                           // skip file now reading or writing
                        } else {
                            document.delete(docID);
                            indexHandler.delete(docID);
                        }
                    }
                }
                
                if (cleanCount % 100 == 0) {
                    checkCache();
                }
            } finally {
                cleanLock.unlock();
            }
        } 
    }

    @Override
    public String getDocID(String seed) {
        if (!open) return null;
        // The id is the MD5 of the seed's bytes in the platform default charset, so equal seeds
        // map to the same document.
        return Utility.getMD5(seed.getBytes());
    }
    
    @Override
    public Map<String,String> getStats() {
    	// Counters are returned as decimal strings; they are volatile ints whose increments are
    	// not atomic.
    	Map<String,String> stats = new HashMap<String,String>();
    	stats.put("hitCounts", hitCounts + "");
    	stats.put("requestCounts", requestCounts + "");
    	stats.put("writeCounts", writeCounts + "");
    	return stats;
    }
    
    @Override
    public void compact() {
    }

    @Override
    public void sync() {
    }
    
    /**
     * get more document need to be removed, least recently visited first
     * @param currentSize current size of cache
     * @param maxSize size the cache should be reduced to
     * @param currentTime current time
     * @param expiredDocument document docID need to be removed
     */
    public void lruDoc(int currentSize, int maxSize, long currentTime, List<String> expiredDocument){
        // Only documents returned as still available at currentTime are ranked; expired ones were
        // already taken by clean.
        List<Document> avaliableDoc = indexHandler.getAvaliableDoc(currentTime);

        // Sorts by ascending last visit time, so the documents visited longest ago are removed
        // first.
        Collections.sort(avaliableDoc, new Comparator<Document>() {
            public int compare(Document d1, Document d2) {
                if (d1.getLastVisitTime() == d2.getLastVisitTime()) return 0;
                return d1.getLastVisitTime() > d2.getLastVisitTime() ? 1 : -1;
            }
        });
        
        // Stops as soon as the projected size is at or below maxSize, so only as many documents as
        // needed are added.
        for (Document doc : avaliableDoc) {
            if (currentSize <= maxSize) break;
            expiredDocument.add(doc.getId());
            currentSize = currentSize - document.getDocSize(doc.getId());
        }
    }
    
    /**
     * Remove stored documents without an index entry and index entries without a stored document
     */
    public void checkCache() {
        List<Document> existDoc = document.getAllDocument();
        List<Document> indexDoc = indexHandler.getAll();
        Collections.sort(existDoc, new Comparator<Document>() {
            public int compare(Document d1, Document d2) {                
                return d1.getId().compareTo(d2.getId());
            }
        });
        Collections.sort(indexDoc, new Comparator<Document>() {
            public int compare(Document d1, Document d2) {
                return d1.getId().compareTo(d2.getId());
            }
        });
        
        // Both lists are sorted by id and walked as a merge: an id only among the files loses its
        // file unless its lock is held (a write may not have added its entry yet), an id only in
        // the index loses its entry, and leftovers after either list ends are removed the same way.
        synchronized(fileLock) { 
            int i = 0;
            int j = 0;
            while (i < existDoc.size() && j < indexDoc.size()) {
                String docID1 = existDoc.get(i).getId();
                String docID2 = indexDoc.get(j).getId();
                if (docID1.equals(docID2)) {
                    i++;
                    j++;
                } else if (docID1.compareTo(docID2) > 0) {
                    indexHandler.delete(docID2);
                    j++;
                } else {
                    if (!fileLock.containsKey(docID1)) document.delete(docID1);
                    i++;
                }
            }
            
            while (i < existDoc.size()) {
                if (!fileLock.containsKey(existDoc.get(i).getId())) document.delete(existDoc.get(i).getId());
                i++;
            }
            
            while (j < indexDoc.size()) {
                indexHandler.delete(indexDoc.get(j).getId());
                j++;
            }
        }
    }

    public boolean getFileLock(String docID) {
        // The check and the put run under one monitor, so two threads cannot both get the lock for
        // the same id.
        synchronized(fileLock) {
            if (fileLock.containsKey(docID) && fileLock.get(docID).booleanValue()) {
                return false;
            }
            
            fileLock.put(docID, true);
            return true;
        }
    }
    
    public void releaseFileLock(String docID) {
        // Removal needs no monitor because the map is concurrent; once the entry is gone, the next
        // getFileLock for the id succeeds.
        fileLock.remove(docID);
    }
    
    public void write(String docID, byte[] value, long expiredTime){
        // Counted before the lock is tried, so writes abandoned after failed retries are included.
        writeCounts++;
        int retryCounts = 0;
        // Tries the lock up to three more times, 100 ms apart, so it gives up after about 300 ms.
        while (!getFileLock(docID)) {
            try {
                if (retryCounts < 3) {
                    retryCounts++;
                    Thread.sleep(100);                    
                } else {
                    Log.e("fail to get fileLock, docID=" + docID);                    
                    return;
                }
            } catch(InterruptedException e) {
                Log.e(e.getMessage());                
                // An interrupt is logged and the flag restored, and the loop goes on; the retry
                // count was already increased, so the loop still ends.
                Thread.currentThread().interrupt();
            }
        }

        try {
            // The index is updated only after the file is written, so a failed write never leaves
            // an index entry that points to new data.
            if (document.write(docID, value)) {
                indexHandler.updateIndex(docID, new Date().getTime(), expiredTime);
            } else {
                // Any file left by a failed write is removed so it does not sit in the cache
                // directory.
                document.delete(docID);
            }
        } finally {
            releaseFileLock(docID);            
        }
    }

    public byte[]  read(String docID) {
        int retryCounts = 0;
        byte[] data = null;
        while (!getFileLock(docID)) {
            try {
                if (retryCounts < 3) {
                    retryCounts++;
                    Thread.sleep(100);
                } else {
                    Log.e("fail to get fileLock, docID=" + docID);                    
                    return null;
                }
            } catch(InterruptedException e) {
                Log.e(e.getMessage());                
                Thread.currentThread().interrupt();
            }
        }
        
        try {
            hitCounts++;
            data = document.read(docID);
            // The visit time is updated even when the read returned null, and this timestamp is
            // what lruDoc sorts by.
            indexHandler.updateVisitTime(docID, new Date().getTime());
        } finally {
            releaseFileLock(docID);            
        }
        
        return data;
    }    
}
