/*
 * Declares the operations of a document cache index: preparing its store, recording visit and
 * expiry times per document ID, deleting entries, and listing all, expired or still-valid entries.
 */
package com.alderel.client.cache.index;

import com.alderel.client.cache.document.Document;

import java.util.List;

/**
 * 缓存索引
 */
public interface ICacheIndex {
	public boolean initDatabase();

	public boolean updateVisitTime(String docID, long visitTime);
	
	public boolean updateIndex(String docID, long visitTime, long expiredTime);
	
	public boolean delete(String docID);
	
	public List<Document> getAll();

	public Document getByDocID(String docID);
	
	public List<Document> getExpiredDoc(long expiredTime);
	
	public List<Document> getAvaliableDoc(long expiredTime);
}
