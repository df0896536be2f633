/*
 * Turns Book, Sign, Chapter and offset records into rows and back, through a VisitDatabase whose
 * handles are static and shared. Most book lists share the webbook table: each row's title names a
 * category such as "bookmark", "favorite", "footprint" or a "local" variant, and its vals holds
 * id##name##curIndex with optional ##dirid and ##f. saveOrUpdate looks for an existing row whose
 * vals contains ##name## under that category, then either updates it or inserts a new row.
 * queryAll splits vals back into Book objects, newest inserttime first. Each method calls vd.open
 * before touching a handle, because any instance's close() nulls the shared handles.
 */
package com.norvavel.ebook.uxbook.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.data.Chapter;
import com.norvavel.ebook.uxbook.data.Sign;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * 数据服务类
 */
public class DataService {
	public static String wid = "-1";
	public static String TAG = "DataService";
	/**
	 * This instance's access to the shared database handles; close() closes the handles, which
	 * open() makes again on the next call.
	 */
	private VisitDatabase vd = null;
	private Activity ctx = null;

	/**
	 * 构造方法
	 * 
	 * @param ctx
	 *            上下文
	 */
	public DataService(Activity ctx) {
		Log.d(TAG, "ctx==null?" + (ctx == null));
		vd = new VisitDatabase(ctx);
		this.ctx = ctx;

	}

	/**
	 * VisitDatabase.close is static, so this closes the handles every other instance is using as
	 * well. vd is then null, so any later call on this instance throws NullPointerException.
	 */
	public void close() {
		if (vd != null) {
			VisitDatabase.close();
		}
		vd = null;
	}

	/**
	 * 注册唯一标识,只在尚未注册时写入
	 */
	public boolean register(String data) {
		// getWidValue returns "-1" when no WID row exists, so a stored value of "-1" also counts
		// as unregistered.
		if ("-1".equals(getWidValue())) {
			vd.open(false);
			// insert returns the new row id, or -1 on failure, so a positive id means the row was
			// written.
			long result = vd.insertTitle("WID", data);
			return result > 0;
		}
		return false;
	}

	/**
	 * 更新或保存收藏的书籍
	 * 
	 * @param book
	 *            收藏的书的对象
	 * @return 是否更新成功
	 */
	public boolean saveOrUpdateBookMark(Book book) {
		return saveOrUpdate(book, "bookmark");
	}

	/**
	 * 查询出所有的收藏信息
	 * 
	 * @return 所有收藏的书籍
	 */
	public List<Book> queryAllBookMark() {
		return queryAll("bookmark");
	}

	/**
	 * 更新或保存本地书籍收藏的书籍
	 * 
	 * @param book
	 *            收藏的书的对象
	 * @return 是否更新成功
	 */
	public boolean saveOrUpdateLocalBookMark(Book book) {
		return saveOrUpdate(book, "localbookmark");
	}

	/**
	 * 更新本地书名
	 * 
	 * @param bookNameOld
	 * @param bookNameNew
	 * @return 是否更新成功
	 */
	public boolean saveOrUpdateLocalBookMarkByName(String bookNameOld,
			String bookNameNew) {
		vd.open(false);
		return vd.updateValue(bookNameOld, bookNameNew);
	}

	/**
	 * 查询出所有的本地书籍收藏
	 * 
	 * @return 所有的本地收藏记录
	 */
	public List<Book> queryAllLocalBookMark() {
		return queryAll("localbookmark");
	}

	/**
	 * 保存或更新在线购买的书籍
	 * 
	 * @param book
	 *            购买的书籍对象
	 * @return 是否保存或更新成功
	 */
	public boolean saveOrUpdateFavorite(Book book) {
		return saveOrUpdate(book, "favorite");
	}

	/**
	 * 查询出所有的购买书籍记录
	 * 
	 * @return
	 */
	public List<Book> queryAllFavorite() {
		return queryAll("favorite");
	}

	/**
	 * 保存或更新本地购买的书籍
	 * 
	 * @param book
	 *            购买的书籍对象
	 * @return 是否保存或更新成功
	 */
	public boolean saveOrUpdateLocalFavorite(Book book) {
		return saveOrUpdate(book, "localfavorite");
	}

	/**
	 * 查询所有的本地购买书籍
	 * 
	 * @return 本地的书籍list
	 */
	public List<Book> queryAllLocalFavorite() {
		return queryAll("localfavorite");
	}

	/**
	 * 保存或更新已经订购的书籍
	 * 
	 * @param book
	 *            在线订购的书籍
	 * @return 是否保存或更新成功
	 */
	public boolean saveOrUpdateMyOrder(Book book) {
		return saveOrUpdate(book, "myorder");
	}

	/**
	 * 查询出所有的已经在线订购的书籍
	 * 
	 * @return 已经在线订购的书籍
	 */
	public List<Book> queryAllMyOrder() {
		return queryAll("myorder");
	}

	/**
	 * 保存或更新所有的在线阅读书籍
	 * 
	 * @param book
	 *            更新或保存的书籍
	 * @return 是否保存或更新成功
	 */
	public boolean saveOrUpdateFootprint(Book book) {
		return saveOrUpdate(book, "footprint");
	}

	/**
	 * 查出所有的在线阅读的书籍
	 * 
	 * @return 所有的在线阅读的书籍
	 */
	public List<Book> queryAllFootprint() {
		return queryAll("footprint");
	}

	/**
	 * 保存或更新所有的本地阅读书籍
	 * 
	 * @param book
	 *            更新或保存的书籍
	 * @return 是否保存或更新成功
	 */
	public boolean saveOrUpdateLocalFootprint(Book book) {
		return saveOrUpdate(book, "localfootprint");
	}

	/**
	 * 查出所有的本地阅读的书籍
	 * 
	 * @return 所有的本地阅读的书籍
	 */
	public List<Book> queryAllLocalFootprint() {
		return queryAll("localfootprint");
	}

	/**
	 * Inserts the four rows unconditionally; because title is not unique, calling this again adds
	 * duplicate rows with the same titles.
	 */
	public void initSign() {
		vd.open(false);
		vd.insertTitle("sign_store", "#");
		vd.insertTitle("sign_bookmark", "*");
		vd.insertTitle("sign_footprint", "1");
		vd.insertTitle("sign_bag", "2");
	}

	/**
	 * 更新初始化Sign签名
	 */
	public boolean updateSign(Sign sign) {
		SQLiteDatabase db = vd.open(false).getWDb();
		ContentValues args = new ContentValues();
		args.put("vals", sign.value);
		String str_inserttime;
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		str_inserttime = sdf.format(date);

		args.put("inserttime", str_inserttime);

		return db.update("webbook", args, "title=?",
				new String[] { sign.key }) > 0;
	}

	/**
	 * 查询Sign
	 */
	public Sign querySign(String key) {
		// getTitle has already moved to the first match, so columns 0 to 3 read its _id, title,
		// vals and inserttime; sign stays null when no row matches.
		Cursor cursor = vd.open(true).getTitle(key);
		Sign sign = null;
		if (cursor != null && cursor.getCount() > 0) {
			sign = new Sign(Long.valueOf(cursor.getLong(0)),
					cursor.getString(1), cursor.getString(2),
					cursor.getString(3));
		}
		cursor.close();
		return sign;
	}

	/**
	 * Matches vals exactly rather than by substring; returns -1 when no row matches.
	 */
	public long getId(String title, String val) {
		return vd.open(true).getId(title, val);
	}

	/**
	 * true means no row with this title exists, since hasResult returns null only then.
	 */
	public boolean hasResult(String key) {

		return vd.open(true).hasResult(key) == null;
	}

	public String getWidValue() {
		String value = vd.open(true).hasResult("WID");
		if (null == value) {
			value = "-1";
		}
		return value;
	}

	/**
	 * The pattern is matched with LIKE, so % or _ inside name also act as wildcards.
	 */
	public long hasBookName(String key, String name) {
		// Returns the _id of the first row under key whose vals holds name as a whole field, or
		// -1. A name "AB" does not match a stored "ABC".
		return vd.open(true).hasResultByLike(key, "##" + name + "##");
	}

	/**
	 * 
	 * @param _id
	 * @param title
	 * @param val
	 * @return 是否更新成功
	 */
	public boolean update(long _id, String title, String val) {
		return vd.open(false).updateTitle(_id, title, val);
	}

	/**
	 * Unlike the three-argument form, this also writes offset; a null offset clears the stored
	 * value.
	 */
	public boolean update(long _id, String title, String val, String offset) {
		return vd.open(false).updateTitle(_id, title, val, offset);
	}

	public boolean delById(long id) {
		return vd.open(false).deleteTitle(id);
	}

	/**
	 * Removes every row of that category; returns false when none existed.
	 */
	public boolean delAllByTitle(String title) {
		return vd.open(false).deleteTitle(title);
	}

	/**
	 * 向数据库插入或更新书籍数据
	 * 
	 * @param book
	 * @param dbTable
	 *            记录的标题
	 */
	public boolean saveOrUpdate(Book book, String dbTable) {
		StringBuilder strb = new StringBuilder();
		strb.append(book.id).append("##").append(book.name).append("##")
				.append(book.curIndex);
		if (book.dirid != null) {
			strb.append("##").append(book.dirid);
		}
		if (book.f != null) {
			strb.append("##").append(book.f);
		}
		boolean result = false;
		long rowId = hasBookName(dbTable, book.name);
		Log.d(TAG, "saveOrUpdate rowId " + rowId);
		// Autoincrement ids start at 1, and hasBookName returns -1 on no match, so only a positive
		// id means an existing row.
		if (rowId > 0) {
			Log.d(TAG, "update");
			// Passing dbTable keeps the category and refreshes inserttime, which moves the book to
			// the top of queryAll's order.
			result = update(rowId, dbTable, strb.toString(), book.offset);
		} else {
			Log.d(TAG, "insertTitle");
			rowId = vd.open(false).insertTitle(dbTable, strb.toString(),
					book.offset);
			result = rowId > 0;
		}

		return result;
	}

	/**
	 * @param title
	 * @return 返回本标题下的所有书籍 (根据db中表名 查询出所有title_value 的值 然后 先分割 ## 然后 生成Book 对象，然后加入list
	 *         最后返回 List<Book>)：查出list Book对象
	 */
	public List<Book> queryAll(String title) {
		SQLiteDatabase db = vd.open(true).getRDb();
		Cursor cursor = db.query("webbook", new String[] { "_id", "title",
				"vals", "inserttime", "offset" }, "title=?",
				new String[] { title }, null, null, "inserttime DESC");// 按最近保存的时间降序排序
		// For "bookmark" the limit is the row count and for every other title it is
		// Integer.MAX_VALUE, so in both cases the loop stops only when the cursor ends.
		int cursorSize = Integer.MAX_VALUE;
		if (title.equals("bookmark")) {
			cursorSize = cursor.getCount();
		}
		List<Book> books = new ArrayList<Book>();

		if (cursor != null) {
			while (cursor.moveToNext() && (cursorSize-- > 0)) {
				String title_value = cursor.getString(2);

				// String.split drops trailing empty fields, and parm[2] is read unconditionally,
				// so vals must hold at least three non-empty leading fields.
				String[] parm = title_value.split("##");
				Book book = new Book();
				book.rowId = cursor.getLong(0);
				book.id = parm[0];
				book.name = parm[1];

				book.curIndex = StringUtils.isEmpty(parm[2]) ? null : Integer
						.parseInt(parm[2]);

				// With four parts only dirid is set and f stays null; with five, f is parsed from
				// the fifth.
				if (parm.length > 3) {
					book.dirid = parm[3];
					book.f = parm.length <= 4 || StringUtils.isEmpty(parm[4]) ? null : Integer
							.parseInt(parm[4]);
				}
				book.inserttime = cursor.getString(3);
				String offset = cursor.getString(4);
				// Null and empty offsets both become "", so callers never see null here.
				if (offset != null && !offset.equals("")) {
					book.offset = offset;
				} else {
					book.offset = "";
				}
				books.add(book);
			}
			cursor.close();
		}
		return books;
	}

	/**
	 * Returns _id, title, vals and inserttime as an untyped list, or null when no row has that id.
	 */
	public List queryById(long id) {
		List list = null;
		Cursor cursor = vd.open(true).getTitle(id);
		if (cursor != null && cursor.getCount() > 0) {
			list = new ArrayList();
			list.add(Long.valueOf(cursor.getLong(0))); // _id
			list.add(cursor.getString(1)); // title
			list.add(cursor.getString(2)); // val
			list.add(cursor.getString(3)); // insertTime
		}
		cursor.close();
		return list;
	}

	/**
	 * 把"yyyy-MM-dd HH:mm:ss"格式的日期和时间字符串转换为Date对象
	 * 
	 * @param str
	 *            待转换的日期和时间字符串
	 * @return 一个Date实例
	 * @throws ParseException
	 */
	public Date getDate(String str) throws ParseException {
		// parse throws ParseException when str does not fit the pattern, and it reads the time in
		// the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.parse(str);
	}

	/**
	 * 查询收藏的书籍(bookmark标识)，查询条件为 limit "firstResult,maxResult"，最多取4条
	 * 
	 * @param firstResult
	 *            开始查询的条目
	 * @param maxResult
	 *            最多查询的条目
	 * @return 查询到的书籍
	 */
	public List<Book> queryBookMark(int firstResult, int maxResult) {
		// Example: queryBookMark(8, 10) builds limit "8,10"; the counter below still returns at
		// most 4 of those rows.
		StringBuilder strb = new StringBuilder();
		strb.append(firstResult).append(",").append(maxResult);
		SQLiteDatabase db = vd.open(true).getRDb();// 得到可读的db
		// The limit "offset,count" skips firstResult rows in table order and takes maxResult.
		Cursor cursor = db.query("webbook", new String[] { "_id", "title",
				"vals" }, "title=?", new String[] { "bookmark" }, null,
				null, null, strb.toString());

		Log.d(TAG, cursor.toString());
		// Caps the result at four books whatever maxResult asks for.
		int cursorSize = 4;
		List<Book> books = new ArrayList<Book>();

		while (cursor.moveToNext() && (cursorSize-- > 0)) {
			String title_value = cursor.getString(2);
			String[] parm = title_value.split("##");
			Book book = new Book();
			// Only the first three fields of vals are read, so dirid, f, offset and inserttime
			// keep the Book defaults.
			book.rowId = cursor.getLong(0);
			book.id = parm[0];
			book.name = parm[1];
			book.curIndex = StringUtils.isEmpty(parm[2]) ? null : Integer
					.parseInt(parm[2]);
			books.add(book);
		}
		cursor.close();
		return books;
	}

	/**
	 * 按md5保存或者修改偏移信息
	 * 
	 * @param md5
	 * @param offsetStart
	 * @param offsetEnd
	 */
	public void saveOrUpdateMark(String md5, int offsetStart, int offsetEnd) {
		SQLiteDatabase db = vd.open(true).getRDb();
		ContentValues c = new ContentValues();
		c.put("md5", md5);
		c.put("offsetStart", offsetStart);
		c.put("offsetEnd", offsetEnd);
		// The lookup is needed because md5 is the primary key, so inserting an existing md5 would
		// fail instead of replacing it.
		Mark mark = query(md5);
		if (mark != null) {
			db.update(DBAdapter.TABLE_MARK, c, "md5=?", new String[] { md5 });
		} else {
			db.insert(DBAdapter.TABLE_MARK, "md5", c);
		}
	}

	/**
	 * 根据MD5查询偏移信息
	 * 
	 * @param md5
	 * @return
	 */
	public Mark query(String md5) {
		SQLiteDatabase db = vd.open(true).getRDb();
		Cursor cursor = db.query(DBAdapter.TABLE_MARK, new String[] { "md5",
				"offsetStart", "offsetEnd" }, "md5=?", new String[] { md5 },
				null, null, null);

		Mark mark = null;
		cursor.moveToFirst();
		// The break limits this to the first row; with no row the loop never runs and null is
		// returned.
		while (!cursor.isAfterLast()) {
			mark = new Mark();
			mark.md5 = md5;
			mark.offsetStart = cursor.getInt(cursor
					.getColumnIndex("offsetStart"));
			mark.offsetEnd = cursor.getInt(cursor.getColumnIndex("offsetEnd"));
			break;
		}
		cursor.close();
		return mark;
	}

	/**
	 * 保存或更新章节
	 * 
	 * @param datas
	 */
	public void saveOrUpdateChapter(List<Chapter> datas) {
		// A null or empty list returns without opening the database.
		if (datas == null || datas.size() == 0) {
			return;
		}
		for (Chapter chapter : datas) {
			saveOrUpdateChapter(chapter.bookid, chapter.chapter, chapter.name,
					chapter.fee, chapter.url);
		}
	}

	/**
	 * 保存或更新章节
	 * 
	 * @param bookid
	 * @param chapterid
	 * @param name
	 * @param fee
	 * @param url
	 */
	private void saveOrUpdateChapter(String bookid, String chapterid,
			String name, String fee, String url) {
		SQLiteDatabase db = vd.open(true).getRDb();
		ContentValues c = new ContentValues();
		c.put("bookid", bookid);
		c.put("chapterid", chapterid);
		c.put("name", name);
		c.put("fee", fee);
		c.put("url", url);

		// Querying first keeps one row per bookid and chapterid, since the table itself does not
		// enforce it; an update overwrites all five columns.
		Cursor cursor = db.query(DBAdapter.TABLE_BOOK_CHAPTER, new String[] {
				"bookid", "chapterid" }, "bookid=? and chapterid=?",
				new String[] { bookid, chapterid }, null, null, null);
		boolean isExist = cursor.moveToFirst();// 查询是否存在该条记录
		if (!isExist) {
			db.insert(DBAdapter.TABLE_BOOK_CHAPTER, null, c);
		} else {
			db.update(DBAdapter.TABLE_BOOK_CHAPTER, c,
					"bookid=? and chapterid=?", new String[] { bookid,
							chapterid });
		}
		cursor.close();
	}

	/**
	 * 查询指定bookid的章节
	 * 
	 * @param bookid
	 * @return
	 */
	public Vector<Chapter> queryChapterByBookId(String bookid) {
		SQLiteDatabase db = vd.open(true).getRDb();
		// No ORDER BY is given, so chapters come back in SQLite's row order; an unknown bookid
		// yields an empty Vector.
		Cursor cursor = db.query(DBAdapter.TABLE_BOOK_CHAPTER, new String[] {
				"bookid", "chapterid", "name", "fee", "url" }, "bookid=?",
				new String[] { bookid }, null, null, null);
		Vector<Chapter> chapters = new Vector<Chapter>();
		while (cursor.moveToNext()) {
			Chapter c = new Chapter();
			c.bookid = bookid;
			c.chapter = cursor.getString(cursor.getColumnIndex("chapterid"));
			c.name = cursor.getString(cursor.getColumnIndex("name"));
			c.fee = cursor.getString(cursor.getColumnIndex("fee"));
			c.url = cursor.getString(cursor.getColumnIndex("url"));
			chapters.add(c);
		}
		cursor.close();
		return chapters;
	}

	/**
	 * Plain holder for one table_mark row; as a non-static inner class, each instance keeps a
	 * reference to its DataService.
	 */
	public class Mark {
		public String md5;
		public int offsetStart;
		public int offsetEnd;
	}
}
