/*
 * Defines the schema of the "webbook" SQLite database and lets SQLiteOpenHelper build it. onCreate
 * runs on the first open, and onUpgrade runs when DATABASE_VERSION is higher than the stored
 * version. The main table keeps one row per record: its title names a category and its vals holds
 * a ##-joined string. table_mark keeps reading offsets keyed by md5, and table_book_chapter lists
 * chapters by book id and chapter id. DataService and VisitDatabase use these constants but also
 * spell several names as literal strings, so a rename here must be matched there.
 */
package com.norvavel.ebook.uxbook.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvavel.ebook.uxbook.utility.Log;

public class DBAdapter extends SQLiteOpenHelper {
	
	//一般需要变量 不被外界使用 因此写成私有
    private static final String DATABASE_NAME = "webbook";
    /**
     * 保存和收藏的数据库表
     */
    private static final String DATABASE_TABLE = "webbook";//保存和收藏的数据库表
    
    public static final String TABLE_BOOK_CHAPTER = "table_book_chapter"; //保存章节数据库表
    
    /**
     * 按md5保存偏移信息的表
     */
    public static final String TABLE_MARK = "table_mark";
    
    /**
     * 数据库的版本 版本升高时 onUpgrade方法会被调用
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TAG = "DBAdapter";

    public static final String KEY_ROWID = "_id";
    public static final String KEY_TITLE = "title";//存数据
    /**
     * 存储书的信息 格式为 书的id##书的名字##当前章节index##dirid##f
     */
    public static final String KEY_VALUES = "vals";//存信息
    /**
     * The insert and update paths write this as "yyyy-MM-dd HH:mm:ss" local time, matching the
     * column default, so sorting the text also sorts by time.
     */
    public static final String KEY_INSERT = "inserttime";
    
    public static final String KEY_OFFSET = "offset";//收藏或保存时,当前看到的页的偏移

    /**
     * 建立各个表的字符串
     */
    private static final String DATABASE_CREATE =
    		"create table " + DATABASE_TABLE + "(" +
    				KEY_ROWID + " integer primary key autoincrement," +
    				KEY_TITLE + " text not null," +
    				KEY_VALUES + " text not null," +
    				KEY_INSERT + " timestamp not null default (datetime('now', 'localtime'))," +
    				KEY_OFFSET + " text" +
    				");";          
    
    /**
     * md5 is the primary key, so a second insert for the same md5 fails; DataService looks the row
     * up first and updates it instead.
     */
    private static final String DATABASE_CREATE_MARK =
    		"create table " + TABLE_MARK + "(" +
    				"md5" + " text not null primary key," +
    				"offsetStart" + " integer not null," +
    				"offsetEnd" + " integer not null" +
    				")";         
    
   /**
    * No key or unique constraint is declared; one row per bookid and chapterid holds only because
    * DataService queries before it inserts.
    */
   private static final String DATABASE_CREATE_BOOK_CHAPTER =
    		"create table " + TABLE_BOOK_CHAPTER + "(" +
    				"bookid" + " text not null," +
    				"chapterid" + " text not null," +
    				"name" + " text," +
    				"fee" + " text," +
    				"url" + " text" +
    				")";   

    /**
     * 
     * @param context 创造数据库上下文
     */
    public DBAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 当数据库建立时调用
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG,DATABASE_CREATE);
        db.execSQL(DATABASE_CREATE);
        db.execSQL(DATABASE_CREATE_MARK);
        db.execSQL(DATABASE_CREATE_BOOK_CHAPTER);//增加章节表的创建
    }

    /**
     * 当数据库版本不一致时 会调用
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
    		int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion
                + " to "
                + newVersion + ",which will destroy all old data");
        // Every row in these tables is lost. onCreate then runs to recreate the schema.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MARK); 
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOK_CHAPTER);
        onCreate(db);
    }
}
