/*
 * Activity showing a scrollable message that two tappable text views switch between two string
 * resources, with an about panel of version code and contact details shown only with the second
 * message. onCreate runs a fixed order: inflate the layout, look up views, fill the about panel,
 * render the first message, then attach listeners, since each later step uses the view fields. The
 * msg field holds the current string, which is set by changeMsg and rendered into tv1 through
 * BookUtils.setTextType.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.DisplayUtils;

public class HelpView extends Activity {
	ImageButton mbtn;
	
	String tag = "HelpView";
	
	boolean helpview;
	TextView tv1;
	String msg;
	
	ScrollView helpsv;
	TextView versionid;    //版本编号
	TextView versionowner; //制作人
	TextView phone;  //手机
	TextView email; //邮箱
	LinearLayout aboutLayout;  //软件说明面板
	/** 帮助文本 */
	TextView helptext;
	TextView shengmingtext;
	ImageView helpimage;
	ImageView shengmingimage;
	ImageView logoimage;

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	BookUtils.hideTitle(this);
    	
        setContentView(R.layout.help);
        findViews();
        
        initAbout();
        
        loadInformation();
        setListeners();
    }

	/**
	 * When DisplayUtils.isCooperDisplay returns true, the logo is made square using the logoheight
	 * dimension for both sides, and the scroll view gets a fixed height. If the package lookup
	 * fails, only the stack trace is printed and all four text fields keep their layout text.
	 */
	private void initAbout() {
		if (DisplayUtils.isCooperDisplay(this)) {
			int logoHeight = (int) getResources().getDimension(R.dimen.logoheight);
			logoimage.getLayoutParams().height = logoHeight;
			logoimage.getLayoutParams().width = logoHeight;
			helpsv.getLayoutParams().height = (int) getResources().getDimension(R.dimen.helpscrollviewport);
		}
		
		//获取应用信息
    	PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_CONFIGURATIONS);
		    // The leading space is kept before the number, so a versionCode of 12 displays as "
		    // 12".
		    versionid.setText(" " + pinfo.versionCode);
		    
		    versionowner.setText("SAMPLE-PUBLISHER");
		    phone.setText("010-55501234");
		    email.setText("support@mail.example");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void setListeners() {
		mbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openmain();
			}
		});
		TextListener tl = new TextListener();
		helptext.setOnClickListener(tl);
		shengmingtext.setOnClickListener(tl);
	}
	
	/**
	 * One shared instance serves both text views and picks the branch by view id. The selected
	 * view's image becomes round_cooper and the other's becomes round_cooper2.
	 */
	private class TextListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.helptext:
					changeMsg(R.string.helpmsg);
					helpimage.setImageResource(R.drawable.round_cooper);
					shengmingimage.setImageResource(R.drawable.round_cooper2);
					aboutLayout.setVisibility(View.GONE);
					break;
				case R.id.shengmingtext:
					changeMsg(R.string.avow);
					helpimage.setImageResource(R.drawable.round_cooper2);
					shengmingimage.setImageResource(R.drawable.round_cooper);
					aboutLayout.setVisibility(View.VISIBLE);

					break;
				default:
					break;
			}
			// Scrolling back to the top makes the new text start from its beginning; an unknown id
			// still re-renders the unchanged msg.
			helpsv.scrollTo(0, 0);
			BookUtils.setTextType(tv1, msg,null,null);
		}
		
	}
	/**
	 * Only stores the string; callers must pass msg to setTextType afterwards for it to appear.
	 */
	private void changeMsg(int strid) {
		msg= getString(strid);
	}
	
	private void loadInformation()
	{
		changeMsg(R.string.helpmsg);
		BookUtils.setTextType(tv1, msg, null, null);
	}

	private void findViews() {
		tv1 = (TextView) findViewById(R.id.helptv);
		mbtn = (ImageButton) findViewById(R.id.mainbutton);
		helpsv = (ScrollView) findViewById(R.id.helpsv);
		versionid = (TextView) findViewById(R.id.versionid);
		versionowner = (TextView) findViewById(R.id.versionowner);
		phone = (TextView) findViewById(R.id.phone);
		email = (TextView) findViewById(R.id.email);
		aboutLayout = (LinearLayout) findViewById(R.id.help_about);
		// Hidden at start to match the help text that loadInformation shows first.
		aboutLayout.setVisibility(View.GONE);
		helptext = (TextView) findViewById(R.id.helptext);

		shengmingtext = (TextView) findViewById(R.id.shengmingtext);

		helpimage = (ImageView) findViewById(R.id.helpimage);
		shengmingimage = (ImageView) findViewById(R.id.shengmingimage);
		logoimage = (ImageView) findViewById(R.id.logoimage);
	}
	
	private void openmain()
    {
    	// Closing this activity returns to whichever activity is below it in the back stack.
    	finish();
    }
}
