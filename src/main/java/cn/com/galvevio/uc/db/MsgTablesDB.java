/*
 * Keeps each conversation's messages in its own table inside the shared SQLite file UC_DataBase,
 * and names that table from the local UcID and the conversation uid. A caller builds an instance
 * with a Context, calls open(uid) to choose the table and create it if needed, then inserts or
 * queries, and finally calls close(). Every insert and query goes to the table chosen by the last
 * open(), which is held in DataBase_TableName. clear() empties that table by dropping it and
 * creating it again.
 */
package cn.com.galvevio.uc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.galvevio.uc.client.UcClient;

public class MsgTablesDB
{
    public static final String KEY_Rowid = "_id";
    public static final String KEY_Uid = "uid";
    public static final String KEY_SendId = "send_id";
    public static final String KEY_ChildId = "child_id";
    public static final String KEY_Body = "body";
    public static final String KEY_Ext = "ext";
    public static final String KEY_Stamp = "stamp";
    
    private String DataBase_TableName = null ;
    private static final int DATABASE_VERSION = 1;
     
    private final Context mCtx;
 
    private class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Both helpers, this one and the one in UcDataDB, use this one file at version 1, so each
         * helper only adds its own table to the shared database.
         */
        private static final String DateBase_Name = "UC_DataBase" ; 
    	private String tableName = null ;
		private String createTable = null ;
		
        DatabaseHelper(Context context,String tableName,String sqlCreateTable)
        {
            super(context, DateBase_Name, null, DATABASE_VERSION);
            this.tableName = tableName ;
            this.createTable = sqlCreateTable ;
        }
 
        @Override
        public void onCreate(SQLiteDatabase db)
        {
        	// SQLiteOpenHelper calls onCreate only when the file is first made, so this check lets
        	// open() call it again for each new table without a duplicate create failing.
        	boolean tableIsExists = tableIsExists(db, this.tableName);
        	if (!tableIsExists) {
    			db.execSQL(this.createTable);
    		}
        	
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        	// The table is dropped whatever the version numbers are, and the rest of the file is
        	// left as it is. clear() relies on this to empty one table.
        	db.execSQL("DROP TABLE IF EXISTS " +quoteIdentifier(this.tableName));
            onCreate(db);
        }
        
        private boolean tableIsExists(SQLiteDatabase db,String tableName)
    	{
    		boolean isExists = false ;
    		
    		// sqlite_master stores table names without quotes, so the raw name is bound here, not
    		// the quoted form used in SQL text.
    		String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
    		
    		Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() });
    		if(cursor.moveToNext()){
    			int count = cursor.getInt(0);
    			if(count>0){
    				isExists = true;
    				cursor.close();
    				return isExists;
    			}
    		}
    		cursor.close();
    		return isExists;
    	}
    }
     
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    public MsgTablesDB(Context ctx)
    {
        this.mCtx = ctx;
    }
 
    public MsgTablesDB open(String msg_uid) throws SQLException
    {
    	this.DataBase_TableName = getTableName(msg_uid);
    	mDbHelper = new DatabaseHelper(mCtx, this.DataBase_TableName,getCreateTableSQL(this.DataBase_TableName));
        
        try{
        	mDb = mDbHelper.getWritableDatabase();
        	// The helper's own onCreate runs at most once per file, so this call creates this
        	// uid's table when the file already exists.
        	mDbHelper.onCreate(mDb);
        }catch (SQLiteException ex){
        	// If that throws, the database is opened through getReadableDatabase instead, and the
        	// table may not exist.
        	mDb = mDbHelper.getReadableDatabase();
        }
        
        return this;
    }
    
    private String getTableName(String msg_uid){
    	//消息表的名字按照 "message$ucID_$msg_uid"来命名，msg_uid 中的"\40"和“.”都替换为字符“_”，便可加入到“message”里面，且不与其他表重名。
    	String s_uid ;
    	// Example: the uid a\40b.c becomes a_b_c, which gives message<localUcID>_a_b_c. A null uid
    	// gives a name ending in _null through string concatenation.
    	if (msg_uid != null) {
    		s_uid = msg_uid.replace("\\40", "_").replace(".", "_");
    	}else{
    		s_uid = msg_uid ;
    	}
    	
    	return "message" + UcClient.getInstance().getLocalUcID() + "_" + s_uid;
    }
    
    private String getCreateTableSQL(String s_message_table) {
		// uid, send_id and body are not null, while child_id, ext and stamp may be null.
		return "create table "+quoteIdentifier(s_message_table)+"(_id integer primary key autoincrement, uid  text not null, send_id  text not null, child_id  text null, body  text not null, ext  text null, stamp text null);";
	}

    private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
		// A null name becomes the quoted text null.
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

    public void close()
    {
        // Closing the helper also closes mDb, so open() is needed again before any further call.
        mDbHelper.close();
    }
    
    public long insert(String uid,String sendid,String child_id,String body,String ext,String stamp)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_Uid, uid);
        initialValues.put(KEY_SendId, sendid);
        initialValues.put(KEY_ChildId, child_id);
        initialValues.put(KEY_Body, body);
        initialValues.put(KEY_Ext,ext);
        initialValues.put(KEY_Stamp,stamp);
 
        // Returns the new _id, or -1 when SQLite rejects the row, for example because a not-null
        // column got null.
        return mDb.insert(quoteIdentifier(DataBase_TableName), null, initialValues);
    }
    
    public Cursor getMessage(String[] col, String sql) throws SQLException
    {
        // distinct is true, so rows that are identical over the chosen columns appear only once. A
        // null selection returns all rows, and the cursor is left on its first row.
        Cursor mCursor =
            mDb.query(true, quoteIdentifier(DataBase_TableName), col, sql , null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor getFriendMessage(String from) {
		// With no selection, this returns every row of the table picked by open(), without
		// child_id.
		String[] col = { KEY_Rowid, KEY_Uid, KEY_SendId, KEY_Body, KEY_Ext,
				KEY_Stamp };
		String sql = null ;
		return getMessage(col, sql);
	}
    
    public Cursor getGroupMessage(String roomName){
    	// Same as getFriendMessage but includes child_id.
    	String[] col = {KEY_Rowid, KEY_Uid, KEY_SendId, KEY_ChildId, KEY_Body, KEY_Ext, KEY_Stamp} ;
    	String sql = null ;
		return getMessage(col, sql); 
    }
    
    public Cursor selectAll(String limit)
    {
        String[] col = {KEY_Rowid, KEY_Uid, KEY_SendId, KEY_ChildId, KEY_Body, KEY_Ext, KEY_Stamp} ;
        // stamp is a text column, so rows sort by string order. Millisecond stamps with the same
        // number of digits sort as their numbers do. limit is the SQL LIMIT text, and null means
        // no limit.
        return mDb.query(quoteIdentifier(DataBase_TableName), col,
                null, null, null, null,
                "stamp desc",limit);
    }
    
    public Cursor selectAll()
    {

        String[] col = {KEY_Rowid, KEY_Uid, KEY_SendId, KEY_ChildId, KEY_Body, KEY_Ext, KEY_Stamp} ;
    	
        return mDb.query(quoteIdentifier(DataBase_TableName), col,
                null, null, null, null,
                null,null);
    }
    
    public void clear(){
    	// Drops the current table and creates it again empty. onUpgrade ignores the version
    	// numbers it is given.
    	mDbHelper.onUpgrade(mDb, DATABASE_VERSION, DATABASE_VERSION);
    }
    
}
