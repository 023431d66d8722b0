/*
 * Keeps recent chat partners, a bare JID and a last-chat stamp each, in a local SQLite table and
 * reads them back. A caller makes an instance, calls openReadableDB or openWritableDB (each builds
 * a new helper, stores the handle and returns this for chaining), then queries or changes rows,
 * then calls close. insert removes any row for the same bare JID before adding one. So each
 * partner keeps at most one row, and the latest insert has the highest id.
 * getLocalRecentMsgsFromDB returns rows by id descending, and getRecentBarejidList turns them into
 * BarejidAndStamp pairs.
 */
package cn.com.galvevio.uc.ui.recent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.com.galvevio.uc.db.LocalRecentMsgItem;

import java.util.ArrayList;
import java.util.List;

public class RecentMsgDB  {
    private Context mCtx=null;   
    private SQLiteDatabase mDb;    
    private RecentDBHelper dbHelper;
    /**
     * A string literal is interned, so every instance locks the same object. insert and
     * getLocalRecentMsgsFromDB are serialized across instances; updateData, getData and delete
     * take no lock of their own.
     */
    public String lock_RecentDB = "lock_RecentDB";
	 class RecentDBHelper extends SQLiteOpenHelper {
	 	
		private static final String DATABASE_NAME = "UC_DataBase_Recent";//最近聊天表
		private static final int DATABASE_VERSION = 1 ;
		//数据表的名称
		private static final String RECENT_TABLE_NAME = "recent_msg_history";
		//数据表中的参数名
		private static final String RECENT_ROW_KEY = "id";//主键，自动增长
		private static final String RECENT_ROW_BAREJID = "barejid";//不带资源名的联系人bareJid
		/**
		 * Stamps are stored as text; the recent screen parses them back as millisecond counts.
		 */
		private static final String RECENT_ROW_STAMP = "stamp";//最近聊天时间
		
		
		//创建表的命令行语句
		private static final String RECENT_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " +
			RECENT_TABLE_NAME+" (" +
					RECENT_ROW_KEY + " INTEGER PRIMARY KEY autoincrement," +
					RECENT_ROW_BAREJID + " VARCHAR," +
					RECENT_ROW_STAMP + " VARCHAR)";
	 
		public RecentDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String recent_sql = RECENT_CREATE_TABLE;
			Log.i("recent_sql",recent_sql);
			db.execSQL(RECENT_CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			db.execSQL("DROP TABLE IF EXISTS " + RECENT_TABLE_NAME);
		}
	}
	
	public RecentMsgDB(Context ctx){
		this.mCtx=ctx;
	}
	
	public RecentMsgDB openWritableDB() throws SQLException {
		synchronized(RecentMsgDB.class){
			dbHelper = new RecentDBHelper(mCtx);
			// On SQLiteException the error is only logged and mDb keeps its old value, which is
			// null on a fresh instance.
			try{
				mDb=dbHelper.getWritableDatabase();    
			}catch(SQLiteException ex){
				Log.e("error", "RecentMsgDB openWritableDB error: "+ex.getMessage());
			}
			return this;
		}
}
	
	public RecentMsgDB openReadableDB() throws SQLException {
		synchronized(RecentMsgDB.class){
			dbHelper = new RecentDBHelper(mCtx);
			try{
				mDb=dbHelper.getReadableDatabase();    
			}catch(SQLiteException ex){
				Log.e("error", "RecentMsgDB openReadableDB error: "+ex.getMessage());
			}
			return this;
		}
}	    

	  /**
		 * 在本地联系人列表中增加一条联系人信息.
		 */
		public long insert(String barejid,String stamp){
			// Delete-then-insert under the lock keeps one row per bare JID and gives it a new,
			// highest id, which moves it to the front of getLocalRecentMsgsFromDB.
			synchronized(lock_RecentDB){
				Cursor old = getData(barejid);
				if(old.getCount()>0){
					delete(barejid);
				}
				old.close();
				ContentValues initialValues = new ContentValues();
				initialValues.put(RecentDBHelper.RECENT_ROW_BAREJID, barejid);
				initialValues.put(RecentDBHelper.RECENT_ROW_STAMP, stamp);
				// Returns the new row id, or -1 if SQLite rejects the insert.
				return mDb.insert(RecentDBHelper.RECENT_TABLE_NAME, null, initialValues);
			}
		}
		
		/**
		 * 根据id更新最近聊天记录
		 */
		public long updateData(String id,String barejid, String stamp) {
	        
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(RecentDBHelper.RECENT_ROW_BAREJID, barejid);
	        initialValues.put(RecentDBHelper.RECENT_ROW_STAMP, stamp);
	        String whereClause = RecentDBHelper.RECENT_ROW_KEY + "=?";
	        // Matches on the id column and returns the number of rows changed.
	        return mDb.update(RecentDBHelper.RECENT_TABLE_NAME, initialValues,whereClause, new String[]{String.valueOf(id)});
	        
		}
		
		/**
		 * 根据bareJid获取最近联系人信息数据库查询结果集
		 * @param barejid
		 * @return Cursor
		 */

		public  Cursor getData(String barejid) {
			String[] col = { 
					RecentDBHelper.RECENT_ROW_KEY,
					RecentDBHelper.RECENT_ROW_BAREJID,
					RecentDBHelper.RECENT_ROW_STAMP};
			
			Cursor mCursor = null;
			try{
				mCursor = 
					mDb.query(RecentDBHelper.RECENT_TABLE_NAME, col, 
									RecentDBHelper.RECENT_ROW_BAREJID + "=?", 
									new String[]{String.valueOf(barejid)}, null, null, null, null);
			}catch(SQLiteException e){
				Log.e("error", "RecentMsgDB getData error: "+e.getMessage());
			}
	        // The cursor is left on its first row, if any, and the caller must close it, as insert
	        // does; it is null if the query threw.
	        if(mCursor != null){
	            mCursor.moveToFirst();
	        }
	        return mCursor;
		}

		/**
		 * 获取数据库列表集合，按id倒序
		 * @return List
		 */
		
		public List<LocalRecentMsgItem> getLocalRecentMsgsFromDB() {
			synchronized(lock_RecentDB){
				List<LocalRecentMsgItem> localMsgList = new ArrayList<LocalRecentMsgItem>();
				
				String[] col = { 
						RecentDBHelper.RECENT_ROW_KEY,
						RecentDBHelper.RECENT_ROW_BAREJID,
						RecentDBHelper.RECENT_ROW_STAMP};
				
				Cursor mCursor = null;
				try{
					mCursor = 
						mDb.query(RecentDBHelper.RECENT_TABLE_NAME, col, null, 
										null, null, null, RecentDBHelper.RECENT_ROW_KEY + " desc", null);
					
				}catch(SQLiteException e){
					Log.e("error", "RecentMsgDB getData error: "+e.getMessage());
		
				}
		        // A failed query or an empty table gives an empty list, not null.
		        if(mCursor != null && mCursor.moveToFirst()){
		        	do{
						Long id = mCursor.getLong(mCursor.getColumnIndex(RecentDBHelper.RECENT_ROW_KEY));
						String barejid = mCursor.getString(mCursor.getColumnIndex(RecentDBHelper.RECENT_ROW_BAREJID));
						String stamp = mCursor.getString(mCursor.getColumnIndex(RecentDBHelper.RECENT_ROW_STAMP));
						LocalRecentMsgItem msgItem = new LocalRecentMsgItem(id,barejid, stamp);
						localMsgList.add(msgItem);
		        	}while(mCursor.moveToNext());
		        }
		        if(mCursor != null){
		        	mCursor.close();
		        }
		        return localMsgList;
			}
		}

		public static List<BarejidAndStamp> getRecentBarejidList(
				List<LocalRecentMsgItem> localMsgList) {
			List<BarejidAndStamp> barejidList = new ArrayList<BarejidAndStamp>();
			// A null input gives an empty list; row order is kept.
			if(localMsgList != null){
				for(int i =0;i < localMsgList.size();i++){
					barejidList.add(new BarejidAndStamp(localMsgList.get(i).getBarejid(),localMsgList.get(i).getStamp()));
				}
			}
			return barejidList;
		}
		
		//删除指定联系人的记录
		public void delete(String barejid){
			try{
				String whereClause = RecentDBHelper.RECENT_ROW_BAREJID + "=?";
				mDb.delete(RecentDBHelper.RECENT_TABLE_NAME, whereClause, new String[]{String.valueOf(barejid)});
			}catch(SQLiteException e){
				Log.e("error", "RecentMsgDB DELETE error: "+e.getMessage());
			}
		}
		public void deleteAll(){
			try{
				// Autoincrement ids start at 1, so id>0 matches every row.
				String whereClause = RecentDBHelper.RECENT_ROW_KEY + ">" + 0 ;
				mDb.delete(RecentDBHelper.RECENT_TABLE_NAME, whereClause, null);
			}catch(SQLiteException e){
				Log.e("error", "RecentMsgDB DELETE error: "+e.getMessage());
			}
		}
		
		 
	    //关闭数据库联接
		public void close() {
			// Either handle is null if no open was called or the open failed; each is closed only
			// when set.
			if(mDb != null)
			{mDb.close();}
			if(dbHelper != null)
			{dbHelper.close();}
		}	


}
