/*
 * Serializable holder for one book's metadata, reading position, chapter list and fees. All fields
 * are public and there is no logic, apart from a toString that prints the navigation fields.
 */
package com.norvavel.ebook.uxbook.data;

import android.widget.ImageView;

import java.io.Serializable;
import java.util.Map;
import java.util.Vector;

public class Book implements Serializable {
	
	/**
	 * Keeps serialized Book objects readable as long as the field layout stays compatible.
	 */
	private static final long serialVersionUID = 6513040690228816788L;

	public Book() {
	}

	/**
	 * Many string fields default to "" rather than null, so code can call methods on them or join
	 * them without a null check.
	 */
	public String info = "";
	public String id;
	public String name="";
	public Long rowId;
	public String inserttime;
	public String cid ="";
	public String imageURL; 
	public int imageId;
	
	public ImageView img;
	
	public String url = "";
	
	/**
	 * Fees are kept as text and default to "0".
	 */
	public String prevFee = "0";
	public String nextFee = "0";
	
	//图书虚拟目录信息
	
	public String port;	//端口
	public String com;  //IP
	public String tip;
	public Integer curIndex;//当前章节索引
	public String dirid;//虚拟目录
	public Integer f ;//文件标识。 
	public String title = "";//文件名
	public Integer index;//章节索引
	public Integer preIndex;//上一章索引
	public Integer nextIndex;//下一章索引
	public String filepath="";
	public String author="";
	public String con ="";//内容
	/**
	 * Starts empty, so chapters can be added without creating the vector first.
	 */
	public Vector<Chapter> chapterVec = new Vector<Chapter>();

	public String linkcount;

	public Boolean prologue;
	
	public String p ="1";
	public Map<Integer , Integer> splitFlag;

	public boolean isfileexists = true;
	public String offset = "";

	
	@Override
	public String toString() {
		// Prints only the directory, navigation and identity fields; content, author and fees are
		// left out.
		return "Book [splitFlag=" + splitFlag +" port="+port+" com=" + com + " tip=" + tip + " curIndex="
				+ curIndex + " dirid=" + dirid + " f=" + f + " title=" + title
				+ " index=" + index + " preIndex=" + preIndex + " nextIndex="
				+ nextIndex + ", id=" + id + ", name=" + name + ", rowId="
				+ rowId + ",inserttime=" + inserttime + "]";
	}

	
	
}
