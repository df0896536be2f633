/*
 * Holds the database handles for the whole process and the raw SQL on the webbook table. The
 * helper and the writable and readable handles are static, so every instance shares them. The
 * constructor creates any that are missing, close() closes and nulls both handles for all
 * instances, and open() recreates only the side it is asked for. Methods use wdb for writes and
 * rdb for reads without checking them, so a caller runs open with the matching flag first, as
 * DataService does. Id lookups return -1 when nothing matches, and value lookups return null.
 */
package com.norvavel.ebook.uxbook.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VisitDatabase {
    
    
    /**
     * Created once from the first Activity passed in and reused by every later instance, including
     * after close().
     */
    private static DBAdapter adapter = null;
    private Activity context =null;
    private static SQLiteDatabase wdb = null;
    private static SQLiteDatabase rdb = null;
    
    private static final String TAG = "VisitDatabase";//执行时候的log 跟踪记录标识

    /**
     * Only missing pieces are created, so a second instance reuses the open handles instead of
     * opening new ones.
     */
    public VisitDatabase(Activity context) {
    	 Log.d(TAG, "ctx==null?"+context);
    	  this.context = context;
    	  if(null==adapter){
    		  Log.d(TAG, "adapter == null" );
    	     adapter = new DBAdapter(context);
    	  }
        
        if(null==wdb){
      	  Log.d(TAG, "wdb==null,adapter == null  "+ (adapter == null));
      	  wdb = adapter.getWritableDatabase();
        }
        if(null==rdb){
      	  Log.d(TAG, "rdb==null,adapter == null "+ (adapter == null));
      	  rdb = adapter.getReadableDatabase();
        }
    }
	
    /**
     * 关闭数据库
     */
    public static void close(){
    	if(null != wdb){
    		wdb.close();
    	}
    	if(null != rdb){
    		rdb.close();
    	}
    	wdb= null;
    	rdb=null;
    	

    	if(null!=adapter){
    		adapter.close();
    	}
    }
    
    
    //---insert a title into the database---
    /**
     * @param title
     * @param vals
     * @return
     * 往数据库插入数据，返回新行的id，失败时为-1
     */
       public long insertTitle(String title, String vals,String offset) 
       { 
           ContentValues initialValues = new ContentValues();
           initialValues.put(DBAdapter.KEY_TITLE, title); 
           initialValues.put(DBAdapter.KEY_VALUES, vals); 
           String  str_inserttime;
           Date    date = Calendar.getInstance().getTime();
           // The time is written as a local "yyyy-MM-dd HH:mm:ss" string, the same form as the
           // column default, so rows from every path sort together by inserttime.
           SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           str_inserttime = sdf.format(date);
           
           initialValues.put(DBAdapter.KEY_INSERT, str_inserttime);
           initialValues.put(DBAdapter.KEY_OFFSET, offset);
           Log.d(TAG, initialValues.toString());
           return wdb.insert("webbook", null, initialValues); 
       } 
       
       /**
        * Leaves offset unset, so the new row stores NULL there.
        */
       public long insertTitle(String title, String vals) 
       { 
           ContentValues initialValues = new ContentValues();
           initialValues.put(DBAdapter.KEY_TITLE, title); 
           initialValues.put(DBAdapter.KEY_VALUES, vals); 
           String  str_inserttime;
           Date    date = Calendar.getInstance().getTime();
           SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           str_inserttime = sdf.format(date);
           
           initialValues.put(DBAdapter.KEY_INSERT, str_inserttime);
           Log.d(TAG, initialValues.toString());
           return wdb.insert("webbook", null, initialValues); 
       } 
    
       //---deletes a particular title---
       /**
        * @param rowId 通过_id 来删除数据
        * @return boolean
        */
       public boolean deleteTitle(long rowId) 
       { 
           // Returns true only if a row with that _id was removed.
           return wdb.delete("webbook", 
               DBAdapter.KEY_ROWID + "= ?", new String[]{String.valueOf(rowId)}) > 0; 
       } 
       
       //---deletes a particular title---
       /**
        * 通过标题tilte来删除数据
        * @param title
        * @return
        */
       public boolean deleteTitle(String title) 
       { 
           return wdb.delete("webbook", 
                             DBAdapter.KEY_TITLE + "=?", new String []{title} ) > 0; 
       } 
    
       //---retrieves a particular title---
       /**
        * 通过rowId 来查询
        * @param rowId
        * @return
        * @throws SQLException
        */
       public Cursor getTitle(long rowId) throws SQLException 
       { 
    	   // distinct is true and offset is not selected. The returned cursor is already on its
    	   // first row, is empty when nothing matches, and must be closed by the caller.
    	   String[] columns = new String[] { 
                   DBAdapter.KEY_ROWID, DBAdapter.KEY_TITLE,  
                   DBAdapter.KEY_VALUES, DBAdapter.KEY_INSERT };
           Cursor mCursor = 
                   rdb.query(true, "webbook", 
                		   columns, 
                		   DBAdapter.KEY_ROWID + "=?", new String[] { String.valueOf(rowId)} , null, 
                           null, null, null); 
           Log.d(TAG, rowId+" "+mCursor.getCount());
           if (mCursor != null) {
               mCursor.moveToFirst();
           }
           return mCursor; 
       }
       
       public Cursor getTitle(String title) throws SQLException 
       { 
    	   // Several rows can share a title; the cursor starts on the first one, in no stated
    	   // order.
    	   String[] columns = new String[] { 
                   DBAdapter.KEY_ROWID, DBAdapter.KEY_TITLE,  
                   DBAdapter.KEY_VALUES, DBAdapter.KEY_INSERT };
           Cursor mCursor = 
                   rdb.query(true, "webbook", 
                		   columns, 
                                      DBAdapter.KEY_TITLE + "= ?" , new String[] { title} , null, 
                           null, null, null); 
           if (mCursor != null) {
               mCursor.moveToFirst();
           }
           return mCursor; 
       }
       
       public Cursor getAllTitles() 
       { 
    	   String[] columns = new String[] { 
                   DBAdapter.KEY_ROWID, DBAdapter.KEY_TITLE,  
                   DBAdapter.KEY_VALUES, DBAdapter.KEY_INSERT};
           // Returns every category's rows, unordered and not moved to the first row.
           return rdb.query("webbook", 
                   columns, 
                   null, null, null, null, null, null); 
       } 
       
       /**
        * @param rowId
        * @param title
        * @param vals
        * 更新数据库
        * @return
        */
       public boolean updateTitle(long rowId, String title, String vals) 
       { 
           ContentValues args = new ContentValues();
           // An empty title leaves the stored title unchanged, so callers can rewrite vals alone.
           if(!StringUtils.isEmpty(title)){
             args.put(DBAdapter.KEY_TITLE, title); 
           }
           args.put(DBAdapter.KEY_VALUES, vals); 
           
           String  str_inserttime;
           Date    date = Calendar.getInstance().getTime();
           SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           str_inserttime = sdf.format(date);
           
           args.put(DBAdapter.KEY_INSERT, str_inserttime);
           Log.d(TAG, args.toString());
           // rowId is a long, so concatenating it into the where clause cannot inject text.
           return wdb.update("webbook", args, 
        		   DBAdapter.KEY_ROWID + "=" + rowId, null) >0; 
       }
       
       public boolean updateTitle(long rowId, String title,
				String values, String offset) {
           ContentValues args = new ContentValues();
           if(!StringUtils.isEmpty(title)){
             args.put(DBAdapter.KEY_TITLE, title); 
           }
           args.put(DBAdapter.KEY_VALUES, values); 
           
           String  str_inserttime;
           Date    date = Calendar.getInstance().getTime();
           SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           str_inserttime = sdf.format(date);
           
           args.put(DBAdapter.KEY_INSERT, str_inserttime);
           // A null offset writes NULL, clearing any offset the row had.
           args.put(DBAdapter.KEY_OFFSET, offset);
           Log.d(TAG, args.toString());
           return wdb.update("webbook", args, 
        		   DBAdapter.KEY_ROWID + "=" + rowId, null) >0;
	}

       /**
        * 把包含旧书名的记录中的书名替换为新书名
        * @param bookname
        * @param newname
        * @return 是否更新成功
        */
	public boolean updateValue(String bookname, String newname) {
		boolean flag = false;
		// The lookup only decides whether to run the update; without any match, false is returned
		// and nothing is written.
		String val = getValueLikeValue(bookname);
		if(val != null){
			// Each matching row has bookname replaced within its own value.
			SQLiteStatement update = wdb.compileStatement("update webbook set "
					+ DBAdapter.KEY_VALUES + " = replace(" + DBAdapter.KEY_VALUES + ", ?, ?) where "
					+ DBAdapter.KEY_VALUES + " like ?");
			// Matching is by substring across all titles, so renaming "Foo" to "Bar" also turns a
			// stored "Foobar" into "Barbar" in any row.
			update.bindAllArgsAsStrings(new String[] { bookname, newname, "%" + bookname + "%" });
			flag = update.executeUpdateDelete() > 0;
			update.close();
			
		} 
		return flag;
	}
	
		/**
		 * Returns the vals of the first row containing value, or null. SQLite LIKE ignores ASCII
		 * case, and % or _ in value act as wildcards.
		 */
		public String getValueLikeValue(String value) {
			String result = null;
			Cursor c = rdb.rawQuery("select "+DBAdapter.KEY_VALUES+" from webbook"+
					" where "+ DBAdapter.KEY_VALUES+ " like ?", new String[] { "%" + value + "%" });
			if(c.getCount()>0){
				if(c.moveToFirst()){
					result = c.getString(0);
				}
			}
			c.close();
			return result;
		}

		
       /**
        * 提供外界访问数据库
        * @param readonly
        * @return
        * @throws SQLException
        */
   public  VisitDatabase open(boolean readonly) throws SQLException { 
	   if(readonly){
		      if(rdb==null){
			          rdb = adapter.getReadableDatabase();
		      }
	   }else{
		      if(wdb==null){
			          wdb = adapter.getWritableDatabase();
		      }
	   }
       return this; 
   } 

    /**
     * 按标题查询对应的值
     * @param key 标题
     * @return 查到的值，没有时为null
     */
public String hasResult(String key) {

		Cursor c  = rdb.rawQuery("select vals from webbook where title = ?", new String[]{key});

		String result = null;
		if(c.getCount()>0){
			if(c.moveToFirst()){
				result = c.getString(0);
			}
		}
		c.close();
		return result;
	}

/**
 * Returns the _id of the first row under title key whose vals contains value, or -1.
 */
public long hasResultByLike(String key, String value) {
	long result = -1;// 默认为-1
	Cursor c = rdb.rawQuery(
			"select _id from webbook where "
					+ DBAdapter.KEY_TITLE + " = ? and "
					+ DBAdapter.KEY_VALUES + " like ?",
			new String[] { key, "%" + value + "%" });

	if (c.getCount() > 0) {
		if (c.moveToFirst()) {
			result = c.getLong(0);
		}
	}
	c.close();
	return result;
}

/**
 * Unlike hasResultByLike, this needs vals to equal values exactly.
 */
public long getId(String key, String values) {
	Cursor c = rdb.rawQuery(
			"select _id from webbook where "
					+ DBAdapter.KEY_TITLE + " = ? and " + DBAdapter.KEY_VALUES
					+ " = ?", new String[] { key, values });

	long result = -1;

	if (c.moveToFirst()) {
		result = c.getLong(0);
	}
	c.close();
	return result;
}

/**
 * Returns null after close() until open(false) runs again.
 */
public SQLiteDatabase getWDb() {

	return wdb;

}

public SQLiteDatabase getRDb() {

	return rdb;

}
}
