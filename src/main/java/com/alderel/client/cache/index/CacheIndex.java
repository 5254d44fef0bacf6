/*
 * Keeps one record per document ID, holding its last visit time and expiry time, in a single
 * SQLite table inside the file whose path is given to the constructor. Every method opens the
 * file, runs its statements and closes it again, so no connection is kept between calls and the
 * path is the only shared state. When any method other than initDatabase fails, it calls
 * initDatabase to check the table and rebuild it if needed. It then returns false, null, or the
 * list as filled so far.
 */
package com.alderel.client.cache.index;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.alderel.client.cache.document.Document;
import com.alderel.client.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 缓存索引，基于SQLite数据库维护文档ID、访问时间和过期时间
 */
public class CacheIndex implements ICacheIndex {
	/**
	 * Path of the SQLite file; initDatabase creates its parent directories when they are missing.
	 */
	private final String pFile; // 数据库文件路径
	
	public CacheIndex(String pFile){
		this.pFile = pFile;
	}
	
	/**
	 * 初始化表，若索引表不可用则删除并重新创建
	 * 
	 * @return 是否初始化成功
	 */
	@Override
	public boolean initDatabase() {
		SQLiteDatabase mDatabase = null;
		String DROP_TABLE_SQL = "drop table if exists cache_index";
		// doc_id is UNIQUE, so there is at most one row per document; getByDocID compares
		// expired_time with the current Date.getTime value, so stored times are milliseconds since
		// the epoch.
		String CREATE_TABLE_SQL = "CREATE TABLE [cache_index] ([id] INTEGER  PRIMARY KEY NULL,[doc_id] VARCHAR(255) UNIQUE NOT NULL,[expired_time] NUMERIC(20,0)  NOT NULL,[visit_time] NUMERIC(20,0)  NOT NULL)";
		
		try {
			File file = new File(pFile);
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			try{
				mDatabase = SQLiteDatabase.openOrCreateDatabase(pFile, null);
				// Probes for an existing row; if the table is missing or has no id column the
				// query throws SQLiteException, which is swallowed so control falls through to
				// rebuild the table.
				Cursor c = mDatabase.rawQuery("select id from cache_index limit 1", null);
				// Only a table holding at least one row is kept; an empty table is dropped and
				// recreated as well, which loses nothing.
				if(c != null && c.getCount() > 0){
					c.close();
					return true;
				}
				c.close();
			}catch(SQLiteException e){}
			// 创建数据表
			mDatabase.execSQL(DROP_TABLE_SQL);
			// The drop runs first so that any table left under this name is replaced by one with
			// the expected columns.
			mDatabase.execSQL(CREATE_TABLE_SQL);
			return true;
		}catch(Exception e){
			Log.e(e.toString());
			e.printStackTrace();
			return false;
		}finally{
			// Closing in finally also covers the early return taken when the probe finds a row.
			if(mDatabase != null) mDatabase.close();
		}
	}


	/**
	 * 更新文档索引，不存在时插入
	 * 
	 * @param docID 文档ID
	 * @param visitTime 访问时间
	 * @param expiredTime 文档实际过期时间
	 * @return 是否更新成功
	 */
	@Override
	public boolean updateIndex(String docID, long visitTime, long expiredTime) {
		String selectSql = "select visit_time from cache_index where doc_id=?";
		// OR IGNORE skips the insert instead of failing on the UNIQUE constraint if a row with
		// this doc_id already exists by the time it runs.
		String insertSql = "insert OR IGNORE into cache_index(doc_id, visit_time, expired_time) values(?,?,?)";
		String updateSql = "update cache_index set visit_time=?, expired_time=? where doc_id=?";
		SQLiteDatabase mDatabase = null;
		Cursor c = null;
		try{
			mDatabase = SQLiteDatabase.openOrCreateDatabase(pFile, null);
			c = mDatabase.rawQuery(selectSql, new String[]{docID});
			// Picks update or insert by whether a row for docID exists; the times are bound as
			// strings and stored as numbers through the columns' numeric affinity.
			if(c != null && c.getCount() > 0){
				mDatabase.execSQL(updateSql, new String[]{visitTime+"", expiredTime+"", docID});
			}else{
				mDatabase.execSQL(insertSql, new String[]{docID, visitTime+"", expiredTime+""});
			}
			return true;
		}catch(Exception e){
			Log.e("update index, docID=" + docID + ", visitTime=" + visitTime + ", " + e);
			// The table is checked and rebuilt if unusable, yet the call still reports false.
			initDatabase();
			return false;
		}finally{
			if(c != null && !c.isClosed()) c.close();
			if(mDatabase != null) mDatabase.close();
		}
	}

	
	/** 仅仅更新访问时间
	 * 
	 * @param docID 文档ID
	 * @param visitTime 访问时间
	 * @return 是否更新成功
	 */
	@Override
	public boolean updateVisitTime(String docID, long visitTime) {
		String updateSql = "update cache_index set visit_time=? where doc_id=?";
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = SQLiteDatabase.openOrCreateDatabase(pFile, null);
			// When no row has this docID the update changes nothing and the method still returns
			// true.
			mDatabase.execSQL(updateSql, new String[]{visitTime + "", docID});
			return true;
		}catch(Exception e){
			Log.e("update visitTime, docID=" + docID + ", visitTime=" + visitTime + ", " + e);
			initDatabase();
			return false;
		}finally{
			if(mDatabase != null) mDatabase.close();
		}
	}

	
	/**
	 * 删除文档信息
	 * 
	 * @param docID 文档ID
	 * @return 是否删除成功
	 */
	@Override
	public boolean delete(String docID) {
		String deleteSql = "delete from cache_index where doc_id=?";
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = SQLiteDatabase.openOrCreateDatabase(pFile, null);
			// Deleting an unknown docID changes nothing and still returns true.
			mDatabase.execSQL(deleteSql, new String[]{docID});
			return true;
		}catch(Exception e){
			Log.e("delete, docID=" + docID + ", " + e);
			initDatabase();
			return false;
		}finally{
			if(mDatabase != null) mDatabase.close();
		}
	}

	
	/**
	 * 获取表的所有项信息
	 * 
	 * @return 所有项信息
	 */
	@Override
	public List<Document> getAll() {
		String selectSql = "select doc_id,visit_time,expired_time from cache_index";
		List<Document> allDoc = new ArrayList<Document>();
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = SQLiteDatabase.openOrCreateDatabase(pFile, null);
			Cursor c = mDatabase.rawQuery(selectSql, null);
			// getCount is checked first so an empty table yields an empty list without reading a
			// first row.
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				do{
					Document doc = new Document();
					// Columns are found by name, so their order in the select list does not
					// matter.
					doc.setId(c.getString(c.getColumnIndex("doc_id")));
					doc.setLastVisitTime(c.getLong(c.getColumnIndex("visit_time")));
					doc.setExpiredTime(c.getLong(c.getColumnIndex("expired_time")));
					allDoc.add(doc);
				}while(c.moveToNext());
			}
			if(c != null && !c.isClosed()) c.close();
		}catch(Exception e){
			Log.e("get all docIndex, " + e);
			initDatabase();
		}finally{
			if(mDatabase != null) mDatabase.close();
		}
		return allDoc;
	}

	/**
	 * 根据文档ID获取未过期的文档索引信息
	 * 
	 * @param docID 文档ID
	 * @return 文档索引信息
	 */
	@Override
	public Document getByDocID(String docID) {
		// Only rows expiring strictly after now are returned: with expired_time 1000, a lookup at
		// time 999 finds the row, while one at 1000 returns null, as do an unknown docID and a
		// failed query.
		String selectSql = "select doc_id,visit_time,expired_time from cache_index where doc_id=? and expired_time>?";
		Document doc = null;
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = SQLiteDatabase.openOrCreateDatabase(pFile, null);
			// The time is bound as text but compared as a number, because the parameter takes the
			// NUMERIC affinity of expired_time.
			Cursor c = mDatabase.rawQuery(selectSql, new String[]{docID, new Date().getTime() + ""});
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				doc = new Document();
				doc.setId(c.getString(c.getColumnIndex("doc_id")));
				doc.setLastVisitTime(c.getLong(c.getColumnIndex("visit_time")));
				doc.setExpiredTime(c.getLong(c.getColumnIndex("expired_time")));
			}
			if(c != null && !c.isClosed()) c.close();
		}catch(Exception e){
			Log.e("get docIndex, docID=" + docID + ", " + e);
			initDatabase();
		}finally{
			if(mDatabase != null) mDatabase.close();
		}
		return doc;
	}

	
	/**
	 * 获取过期的列表，方便处理
	 *
	 * @return 过期的列表
	 */
	@Override
	public List<Document> getExpiredDoc(long expiredTime) {
		// Uses <= so a row whose expiry equals the given time counts as expired; getAvaliableDoc
		// uses > with the same time, so the two lists together cover every row exactly once.
		String selectSql = "select doc_id from cache_index where expired_time<=?";
		List<Document> expiredDoc = new ArrayList<Document>();
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = SQLiteDatabase.openOrCreateDatabase(pFile, null);
			Cursor c = mDatabase.rawQuery(selectSql, new String[]{expiredTime + ""});
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				do{
					Document doc = new Document();
					// Only the id is read; the times are not set on these Documents.
					doc.setId(c.getString(c.getColumnIndex("doc_id")));
					expiredDoc.add(doc);
				}while(c.moveToNext());
			}
			if(c != null && !c.isClosed()) c.close();
		}catch(Exception e){
			Log.e("get expired docIndex, " + e);
			initDatabase();
		}finally{
			if(mDatabase != null) mDatabase.close();
		}
		return expiredDoc;
	}
	
	
	/**
	 * 获取还在可以接受的过期时间内的列表，方便处理<br>
	 *
	 * @return 未过期的列表
	 */
	@Override
	public List<Document> getAvaliableDoc(long expiredTime) {
		// The id and the last visit time are set on each Document, for lruDoc to sort by.
		String selectSql = "select doc_id,visit_time from cache_index where expired_time>?";
		List<Document> avaliableDoc = new ArrayList<Document>();
		SQLiteDatabase mDatabase = null;
		try{
			mDatabase = SQLiteDatabase.openOrCreateDatabase(pFile, null);
			// expired_time is not selected, so it is not set on the returned Documents.
			Cursor c = mDatabase.rawQuery(selectSql, new String[]{expiredTime + ""});
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				do{
					Document doc = new Document();
					doc.setId(c.getString(c.getColumnIndex("doc_id")));
					doc.setLastVisitTime(c.getLong(c.getColumnIndex("visit_time")));
					avaliableDoc.add(doc);
				}while(c.moveToNext());
			}
			if(c != null && !c.isClosed()) c.close();
		}catch(Exception e){
			Log.e("get expired docIndex, " + e);
			initDatabase();
		}finally{
			if(mDatabase != null) mDatabase.close();
		}
		return avaliableDoc;
	}
}
