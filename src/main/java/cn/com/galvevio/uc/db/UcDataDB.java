/*
 * Stores string values under string names in one table, uc_data, inside the same UC_DataBase file
 * the message tables use. The name given to open() does not choose the table. Rows are found by
 * matching that name against d_name. Callers open, then read or write with getData, insert or
 * updateData, then close, as UcDBManager does for each call.
 */
package cn.com.galvevio.uc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.galvevio.uc.util.UiUtils;

public class UcDataDB
{
	public static final String KEY_Rowid = "_id";
	public static final String KEY_Name = "d_name";
	public static final String KEY_Body = "d_body";

	
	private String DataBase_TableName = null ;
	private static final int DATABASE_VERSION = 1;
	 
	private final Context mCtx;
 
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Same file and version as the helper in MsgTablesDB, so both helpers add tables to one
		 * shared database.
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
        	// Checked first because SQLiteOpenHelper runs onCreate only for a new file, while
        	// open() calls it again on every open.
        	boolean tableIsExists = tableIsExists(db, this.tableName);
        	if (!tableIsExists) {
    			db.execSQL(this.createTable);
    		}
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        	// Drops uc_data and creates it again empty. clear() uses this, so every stored name
        	// and value is removed.
        	db.execSQL("DROP TABLE IF EXISTS " +this.tableName);
            onCreate(db);
        }
        
        private boolean tableIsExists(SQLiteDatabase db,String tableName)
    	{
    		boolean isExists = false ;
    		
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
    
    public UcDataDB(Context ctx)
    {
        this.mCtx = ctx;
    }
 
    public UcDataDB open(String name) throws SQLException
    {
    	this.DataBase_TableName = getTableName(name);
    	mDbHelper = new DatabaseHelper(mCtx, this.DataBase_TableName,getCreateTableSQL(this.DataBase_TableName));
        
        try{
        	mDb = mDbHelper.getWritableDatabase();
        	// Creates uc_data when the file already existed because of the message tables, in
        	// which case this helper's own onCreate never ran.
        	mDbHelper.onCreate(mDb);
        }catch (SQLiteException ex){
        	// If that throws, the database is opened through getReadableDatabase instead, and
        	// uc_data may then be missing.
        	mDb = mDbHelper.getReadableDatabase();
        }
        
        return this;
    }
    
    private String getTableName(String name){
    	//数据表的名字固定为 "uc_data"
    	return "uc_data";
    }
    private String getCreateTableSQL(String s_table) {
		// Both d_name and d_body are not null, so a null name or body makes insert return -1.
		return "create table "+s_table+"(_id integer primary key autoincrement, "+KEY_Name+" text not null, "+KEY_Body+" text not null);";
	}

    public void close()
    {
        mDbHelper.close();
    }
     
    public long insert(String name,String body)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_Name, name);
        initialValues.put(KEY_Body, body);
        return mDb.insert(DataBase_TableName, null, initialValues);
    }
     
    public boolean updateData(String name, String body)
    {
        ContentValues args = new ContentValues();
		// d_name is written again with the same value. Every row whose d_name equals name is
		// updated, and the result is true when at least one row was.
		args.put(KEY_Name, name);
		args.put(KEY_Body, body);
		return mDb.update(DataBase_TableName, args, KEY_Name + "=?",
				new String[] { String.valueOf(name) })  > 0;
    }
    
    public Cursor getData(String name)
    {
    	String[] col = {KEY_Rowid, KEY_Name, KEY_Body} ;
    	Cursor mCursor = null;
    	try {
			// A query error is logged and leaves the cursor null, which UcDBManager treats as no
			// stored value.
			mCursor = mDb.query(DataBase_TableName, col, KEY_Name+"=?", new String[] { String.valueOf(name) }, null, null, null, null);
		} catch (SQLiteException e) {
			UiUtils.log(getClass().getSimpleName(), e.getMessage());
		}
    	
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor selectAll()
    {
        String[] col = {KEY_Rowid, KEY_Name, KEY_Body} ;
        // Returns every row, in no set order.
        return mDb.query(DataBase_TableName, col,
                null, null, null, null, null);
    }
    
    public void clear(){
    	mDbHelper.onUpgrade(mDb, DATABASE_VERSION, DATABASE_VERSION);
    }
    
}
