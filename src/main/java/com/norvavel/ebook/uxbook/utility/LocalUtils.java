/*
 * Reads a local text book page by page and offers helpers for encoding checks and list rows.
 * getBookContent is the character-based path: it picks an encoding, can count 1024-character
 * pages, and fills the book's text and page indexes. The private getLocalBookHandler overloads are
 * the byte-based path. They skip to a page's byte offset, corrected by the carry count in
 * book.splitFlag, and pass the bytes to splitUtf8InStream or splitGbkInStream. Those two copy only
 * complete characters and record in splitFlag how many bytes the next page must read again.
 */
package com.norvavel.ebook.uxbook.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.R;
import com.norvavel.ebook.uxbook.data.Book;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LocalUtils {
	final static String TAG="LocalUtils";
	private Context context;
	/**
	 * Shared static setting read by getBookContent: values 1 to 8 replace the detected encoding,
	 * and any other value keeps the guess.
	 */
	public static int nums;

	public LocalUtils(Context context) {
		this.context = context;
	}
	/**
	 * filepath goes in the view's tag so one shared click listener can tell which entry was
	 * clicked; focus swaps the background between the focus drawable and black.
	 */
	public static TextView setTextView(final String filepath,final String text,final View.OnClickListener ol,final Activity ctx) {
		final TextView tv=new TextView(ctx);
		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(tableRowParams);
		tv.setText(text);
		tv.setTextSize(18);
		tv.setWidth(ScreenSizeFactory.getWidth(ctx));
		tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		tv.setFocusable(true);
		tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Log.d(TAG,"onFocus");
					tv.setBackgroundResource(R.drawable.shortfocus);
				} else {
					Log.d(TAG,"no hasFocus");
					tv.setBackgroundColor(ctx.getResources().getColor(R.color.black));
				}
			}
		});
		tv.setTag(filepath);
		tv.setOnClickListener(ol);
		return tv;
	}
	private static String getLocalBookHandler(Book book,Integer curIndex,
			int tempsize,File saveFile,boolean isUTF8,boolean saveSplitFlag)throws Exception {
		byte[] info;
		FileInputStream inStream = new FileInputStream(saveFile);
		Log.d(TAG,"book.splitFlag:::"+book.splitFlag+" curIndex:"+curIndex);
		// The flag for curIndex counts bytes the previous page left unfinished, so the start moves
		// back by that many. With tempsize 1024, page 3 and a flag of 2, the skip is 2046 bytes
		// instead of 2048; the max keeps an early page from a negative skip.
		Integer splitFlag = book.splitFlag.get(curIndex);
		if (splitFlag != null) {
			Log.d(TAG,"book.curIndex+1:::"+(book.curIndex + 1)+"  book.splitFlag.put(book.curIndex+1):::"+String.valueOf(book.splitFlag.get(book.curIndex + 1)));
			inStream.skip(Math.max((curIndex - 1) * tempsize - splitFlag, 0));
		} else {
			Log.d(TAG,"book.curIndex+1:::"+(book.curIndex + 1)+"  book.splitFlag.put(book.curIndex+1):::"+String.valueOf(book.splitFlag.get(book.curIndex + 1)));
			inStream.skip((curIndex - 1) * tempsize);
		}
		int buffersize = Math.min(inStream.available(), tempsize);
		Log.d("LocalUtils","isUTF8:"+isUTF8);
		if(isUTF8){
			info = splitUtf8InStream(book, inStream, buffersize, curIndex, saveSplitFlag);
			book.info = new String(info, "utf8");
		}else{
			info = splitGbkInStream(book, inStream, buffersize, curIndex, saveSplitFlag);
			book.info = new String(info, "gbk");
		}
		inStream.close();
		return book.info;
	}

	private static String getLocalBookHandler(Book book, Integer curIndex,
			int tempsize, File saveFile, String encoding, boolean saveSplitFlag)
			throws Exception {
		byte[] info;
		FileInputStream inStream = new FileInputStream(saveFile);
		Log.d(TAG, "book.splitFlag:::" + book.splitFlag + " curIndex:"
				+ curIndex + " inStream2.available:" + inStream.available());
		Integer splitFlag = book.splitFlag.get(curIndex);
		if (splitFlag != null) {
			Log.d(TAG, "(curIndex-1)*tempsize-splitFlag.intValue()"
					+ ((curIndex - 1) * tempsize - splitFlag)
					+ "  book.splitFlag.put(book.curIndex+1):::"
					+ String.valueOf(book.splitFlag.get(book.curIndex + 1)));
			inStream.skip(Math.max((curIndex - 1) * tempsize - splitFlag, 0));
			// Unlike the boolean overload, a carried count also enlarges the read by the same
			// amount, so the page still gets tempsize new bytes after rereading the cut character.
			tempsize += splitFlag;
		} else {
			Log.d(TAG, "splitFlag==null");
			inStream.skip((curIndex - 1) * tempsize);
		}
		int buffersize = Math.min(inStream.available(), tempsize);
		Log.d(TAG, "encoding:" + encoding);
		if ("utf8".equals(encoding)) {
			info = splitUtf8InStream(book, inStream, buffersize, curIndex,
					saveSplitFlag);
			book.info = new String(info, "utf8");
		} else if ("gbk".equals(encoding) || "gb2312".equals(encoding)) {
			info = splitGbkInStream(book, inStream, buffersize, curIndex,
					saveSplitFlag);
			book.info = new String(info, "gbk");
		} else {
			inStream.close();
			return "getLocalBookHandlerisfasle";
		}
		inStream.close();
		return book.info;
	}

	/**
	 * Copies up to size bytes of GBK text one byte at a time and drops carriage returns (13). A
	 * byte with the high bit set is a lead byte; it is written together with the trail byte that
	 * follows, and that trail byte also counts toward size.
	 */
	private static byte[] splitGbkInStream(Book book, InputStream in, int size,
			Integer curIndex, boolean saveSplitFlag) throws IOException {
		Log.d(TAG, "gbk===splitGbkInStream:book.splitFlag:" + book.splitFlag
				+ " book.curIndex:" + curIndex);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1];
		int i = 0;
		for (; i < size; i++) {
			in.read(buffer);
			// A lead byte in the last position has no partner inside this page, so it is not
			// written. With saveSplitFlag the next page is flagged with 1, unless it already has a
			// flag, so that page starts one byte earlier and reads it again.
			if ((buffer[0] < 0) && (i == size - 1) && saveSplitFlag) {
				Log.d(TAG, "buffer[0]<0 && i==size-1:true:" + i + "===="
						+ buffer[0]);
				if (book.splitFlag.get(curIndex + 1) == null) {
					book.splitFlag.put(curIndex + 1, 1);
				}
			}
			
			if (buffer[0] < 0 && i < size - 1) {
				outStream.write(buffer);
				in.read(buffer); //读入两字节
				// Trail bytes run from 0x40 to 0xFE.
				if (buffer[0] < 0 || buffer[0] >= 0x40) {
					outStream.write(buffer);
					i++;
				}
			} else if (buffer[0] >= 0 && buffer[0] != 13) {
				outStream.write(buffer);
			}
		}
		Log.d(TAG, "i:" + i + " in.available() " + in.available() + " size:"
				+ size);
		// Stores the next page's key with a null value, so the map has an entry for that page even
		// when no byte was cut.
		if (book.splitFlag.get(curIndex + 1) == null && saveSplitFlag) {
			book.splitFlag.put(curIndex + 1, null);
		}
		outStream.close();
		Log.d(TAG, "book.splitFlag+++" + book.splitFlag.size());
		return outStream.toByteArray();
	}

	/**
	 * Copies UTF-8 text. Lead bytes 0xE0 and above start three-byte groups and 0xC0 to 0xDF
	 * two-byte groups, and only complete groups are written. Carriage returns are dropped.
	 */
	private static byte[] splitUtf8InStream(Book book, InputStream in, int size,
			Integer curIndex, boolean saveSplitFlag) throws IOException {
		Log.d(TAG, "utf-8===book.splitFlag:" + book.splitFlag + " curIndex:"
				+ curIndex);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ArrayList<Byte> tempbts = new ArrayList<Byte>();
		byte[] buffer = new byte[1];
		int i = 0;
		while (i < size) {
			in.read(buffer);
			// A byte from 0xE0 up starts a three-byte group. The group is written only once all
			// three bytes are gathered; otherwise the partial bytes stay in tempbts.
			if (buffer[0] < 0 && buffer[0] >= -0x20) {
				tempbts.add(buffer[0]);
				i++;
				in.read(buffer);
				if (i < size && buffer[0] < 0 && buffer[0] >= -0x80) {
					tempbts.add(buffer[0]);
					i++;
					in.read(buffer);
					if (i < size && buffer[0] < 0 && buffer[0] >= -0x80) {
						tempbts.add(buffer[0]);
						i++;
					}
				}
				if (tempbts.size() >= 3) {
					outStream.write(tempbts.get(0));
					outStream.write(tempbts.get(1));
					outStream.write(tempbts.get(2));
					tempbts.clear();
				}
			} else if (buffer[0] < 0 && buffer[0] >= -0x40) {
				tempbts.clear();
				tempbts.add(buffer[0]);
				i++;
				in.read(buffer);
				if (i < size && buffer[0] < -0x40) {
					outStream.write(tempbts.get(0));
					outStream.write(buffer);
					tempbts.clear();
					i++;
				}
			} else if (buffer[0] >= 0) {
				tempbts.clear();
				if (buffer[0] != 13) {
					outStream.write(buffer);
				}
				i++;
			} else {
				// A continuation byte outside a group is skipped.
				i++;
			}
		}
		Log.d(TAG, "i:" + i + " in.available() " + in.available() + " size:"
				+ size);
		Log.d(TAG, "book.curIndex+1:" + (curIndex + 1)
				+ "  book.splitFlag.put(book.curIndex+1):"
				+ String.valueOf(book.splitFlag.get(curIndex + 1)));
		// Bytes left in tempbts are a character cut at the page end, and their count becomes the
		// next page's flag. With size 1024 and a three-byte lead at position 1022, two bytes are
		// gathered before i reaches 1024, so page curIndex+1 gets flag 2 and starts two bytes
		// earlier.
		if (saveSplitFlag) {
			if (tempbts.size() > 0) {
				book.splitFlag.put(curIndex + 1, tempbts.size());
			} else {
				book.splitFlag.put(curIndex + 1, null);
			}
		}
		outStream.close();
		Log.d(TAG, "book.splitFlag+++" + book.splitFlag);
		return outStream.toByteArray();
	}


	/**
	 * Works in characters of the chosen encoding, 1024 to a page, with curIndex starting at 1. A
	 * missing file finishes the activity and clears isfileexists, leaving the other fields as they
	 * were.
	 */
	public static Book getBookContent(Activity context, Book book,
			Integer curIndex, boolean firstRead) throws IOException {
		int tempsize = 1024;
		File saveFile = new File(book.name);
		book.isfileexists = true;
		if (!saveFile.exists()) {
			context.finish();
			book.isfileexists = false;
		} else {
			FileCharsetDetector fcd = new FileCharsetDetector();
			String encodingstr = fcd.guessFileEncoding(saveFile);
			switch (nums) {
			case 1:
				encodingstr = "GB2312";
				break;
			case 2:
				encodingstr = "UTF-8";
				break;
			case 3:
				encodingstr = "UTF-16BE";
				break;
			case 4:
				encodingstr = "ASCII";
				break;
			case 5:
				// ANSI text of a Chinese system
				encodingstr = "GBK";
				break;
			case 6:
				encodingstr = "UTF-16LE";
				break;
			case 7:
				encodingstr = "Big5";
				break;
			case 8:
				encodingstr = "UTF-16";
				break;
			}
			Log.d("encodingstr", encodingstr);
			if (firstRead) {
				InputStreamReader read = new InputStreamReader(
						new FileInputStream(saveFile), encodingstr);
				BufferedReader bufferedReader = new BufferedReader(read);
				// Reads one character and skips the other 1023 of each page, so the count is the
				// character total divided by 1024, rounded up: 2500 characters give 3. An empty
				// file gets 1 from the mark/reset probe.
				int count = 0;
				bufferedReader.mark(1);
				if (bufferedReader.read() == -1) {
					count = 1;
				}
				bufferedReader.reset();
				while (bufferedReader.read() != -1) {
					bufferedReader.skip(tempsize - 1);
					count++;
				}
				bufferedReader.close();
				book.index = count;
			}
			BufferedReader pageReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(saveFile),
							encodingstr));
			// One read may return fewer characters than a page holds. At end of file it returns
			// -1, which the max turns into an empty page.
			pageReader.skip((curIndex - 1) * tempsize);
			char[] buffer = new char[tempsize];
			int read = pageReader.read(buffer, 0, tempsize);
			pageReader.close();
			String content = new String(buffer, 0, Math.max(read, 0));
			book.info = StringUtils.removeEnter(content);
			book.curIndex = curIndex;
			// nextIndex stops at the page count in book.index and preIndex at 1; book.index is
			// recomputed only when firstRead is true.
			book.nextIndex = Math.min(curIndex + 1, book.index);
			book.preIndex = Math.max(curIndex - 1, 1);
			Log.d(TAG, " book.info.length()" + book.info.length() + " ::: "
					+ book.toString());
		}
		return book;
	}

	/**
	 * bt must be longer than size because bt[size] is read. When that byte has the high bit set,
	 * the string stops at size-1 bytes; a size below 1 gives an empty string. Decoding uses the
	 * platform default charset.
	 */
	private static String splitInStream(byte[] bt, int size) {
		System.out.println(" Length of this String ===> " + (bt.length));
		String substrx = "";
		if (size >= 1) {
			if (bt[size] < 0) {
				substrx = new String(bt, 0, size - 1);
			} else {
				substrx = new String(bt, 0, size);
			}
		}
		return substrx;
	}
	/**
	 * Consumes the first two bytes of the stream. It returns true for the UTF-8 byte-order start
	 * 0xEF 0xBB or for either UTF-16 byte-order mark; a short stream leaves zero bytes that match
	 * none, and an IOException gives false.
	 */
	public static boolean isUTF8(InputStream fis) {
		boolean isUTF8=false;
		try {
			byte[] b=new byte[2];
			fis.read(b, 0, 2);
			for(byte by:b){
				Log.d(TAG, ""+by);
			}
			if((b[0]==(byte)0xEF&&b[1]==(byte)0xBB)||(b[0]==(byte)0xFF&&b[1]==(byte)0xFE)||(b[0]==(byte)0xFE&&b[1]==(byte)0xFF)){
				isUTF8=true;
			}
			return isUTF8;
		} catch (IOException e) {
		}
		return isUTF8;
	}
	public static boolean isUTF8(byte bf, byte bl) {
		// -17 and -69 are the signed forms of 0xEF and 0xBB, the first two bytes of the UTF-8
		// byte-order mark; the next two methods test the UTF-16 marks FF FE and FE FF.
		if (bf == -17 && bl == -69) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isUnicode(byte bf, byte bl) {
		if (bf == -1 && bl == -2) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isUnicodeBigendian(byte bf, byte bl) {
		if (bf == -2 && bl == -1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isGB2312(byte head, byte mid) {
		// Masking with 0xff turns the signed bytes into values from 0 to 255 before the range
		// checks.
		int iHead = head & 0xff;
		int iTail = mid & 0xff;
		if (iHead >= 161 && iHead <= 247 && iTail >= 161 && iTail <= 254) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isGBK(byte head, byte mid) {
		int iHead = head & 0xff;
		int iTail = mid & 0xff;
		if (iHead >= 129 && iHead <= 254
				&& ((iTail >= 64 && iTail <= 126) || (iTail >= 128 && iTail <= 254))) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isBIG5(byte head, byte mid) {
		int iHead = head & 0xff;
		int iTail = mid & 0xff;
		if (iHead >= 161 && iHead <= 249
				&& ((iTail >= 64 && iTail <= 126) || (iTail >= 161 && iTail <= 254))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Overwrites WriteFile.txt in the working directory with the given bytes, copied in 1024-byte
	 * chunks; an IOException is only printed.
	 */
	private static void writeinfo(byte[] info) {
		try {
			int len = 0;
			byte[] buffer = new byte[1024];
			File file = new File("WriteFile.txt");
			FileOutputStream out = new FileOutputStream(file);
			InputStream inStream = new ByteArrayInputStream(info);
			while ((len = inStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches lower-cased substrings of Build.MODEL. Only p1010 and yp-g1 give true; every other
	 * model, htc ones included, gives false.
	 */
	public static boolean isFreeModel() {
		if (Build.MODEL.toLowerCase().contains(
				"p1010".toLowerCase())) {
			return true;
		} else if (Build.MODEL.toLowerCase().contains(
				"YP-G1".toLowerCase())) {
			return true;
		} else if (Build.MODEL.toLowerCase().contains(
				"htc".toLowerCase())) {
			return false;
		} else {
			return false;
		}
	}
}
