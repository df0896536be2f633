/*
 * Dialog for editing the page background and text colors held in UXApplication's static XColor
 * fields. Construction loads the layout, fills six seek bars with the current red, green and blue
 * channels and tints two preview images. Each finished drag changes the shared colors directly.
 * Apply closes the dialog and saves the channels to shared preferences; cancel restores fixed
 * defaults, saves those and cancels. Because the colors are static, edits already take effect in
 * the shared fields before either button is pressed.
 */
package com.norvavel.ebook.uxbook.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.norvavel.ebook.uxbook.R;

public class ColorPanel extends Dialog {

	/**
	 * Preference file name; each of the six keys below stores one 0..255 channel, and alpha is not
	 * saved.
	 */
	public static final String SETTING_INFOS = "COLOR_SETTINGInfos";
	
	public static final String PAGECOOLOR_R = "PAGECOOLOR_R";
	public static final String PAGECOOLOR_G = "PAGECOOLOR_G";
	public static final String PAGECOOLOR_B = "PAGECOOLOR_B";
	
	public static final String TEXTCOLOR_R = "TEXTCOLOR_R";
	public static final String TEXTCOLOR_G = "TEXTCOLOR_G";
	public static final String TEXTCOLOR_B = "TEXTCOLOR_B";
	
	private static String mTag = "ColorPanel";
	private Toast mToast;

	private SeekBar mBg_R;
	private SeekBar mBg_G;
	private SeekBar mBg_B;

	private SeekBar mText_R;
	private SeekBar mText_G;
	private SeekBar mText_B;
	
	private ColorPanel mDialog;
	
	private ImageView btn_apply;
	private ImageView btn_cancel;

	private ImageView pagebgView;
	private ImageView textbgView;
	
	/**
	 * Shared flag: resetXColor sets it and create clears it, so it stays true only until the next
	 * ColorPanel is built.
	 */
	public static boolean mIsDefault;
	
	public ColorPanel(Context context, int theme) {
		super(context, theme);
		create();
	}

	
	public ColorPanel(Context context) {
		super(context, R.style.Theme_DialogWindow);
		create();
	}

	
	@Override
	public void create(){
		mDialog = this;

		setContentView(R.layout.colorpanel1);

		findViews();
		
		mIsDefault = false;
		
		setCancelable(true);
		setCanceledOnTouchOutside(false);

		setListeners();
		
	}
	
	void findViews(){
		mBg_R = (SeekBar)findViewById(R.id.SeekBar_bg_r);
		mBg_G = (SeekBar)findViewById(R.id.SeekBar_bg_g);
		mBg_B = (SeekBar)findViewById(R.id.SeekBar_bg_b);
		mBg_R.setThumbOffset(13);
		mBg_G.setThumbOffset(13);
		mBg_B.setThumbOffset(13);
		
		mText_R = (SeekBar)findViewById(R.id.SeekBar_text_r);
		mText_G = (SeekBar)findViewById(R.id.SeekBar_text_g);
		mText_B = (SeekBar)findViewById(R.id.SeekBar_text_b);
		mText_R.setThumbOffset(13);
		mText_G.setThumbOffset(13);
		mText_B.setThumbOffset(13);

		// Masking drops alpha before the shift, so each channel lands in 0..255; for the default
		// background 0xfffff4d8 this gives R 255, G 244, B 216.
		mBg_R.setProgress((UXApplication.mBgXColor.getColor()&0x00ff0000)>>16);
		mBg_G.setProgress((UXApplication.mBgXColor.getColor()&0x0000ff00)>>8);
		mBg_B.setProgress((UXApplication.mBgXColor.getColor()&0x000000ff));

		mText_R.setProgress((UXApplication.mTextXColor.getColor()&0x00ff0000)>>16);
		mText_G.setProgress((UXApplication.mTextXColor.getColor()&0x0000ff00)>>8);
		mText_B.setProgress((UXApplication.mTextXColor.getColor()&0x000000ff));
		
		
		btn_apply = (ImageView)findViewById(R.id.apply_iv);
		btn_cancel = (ImageView)findViewById(R.id.cancel_iv);
		
		
		//预览视图
		pagebgView = (ImageView)findViewById(R.id.pagebg);
		textbgView = (ImageView)findViewById(R.id.textbg);

		pagebgView.setColorFilter(UXApplication.mBgXColor.getColor());
		pagebgView.invalidate();
		textbgView.setColorFilter(UXApplication.mTextXColor.getColor());
		textbgView.invalidate();
		
	}
	
	void setListeners(){
		SeekBar.OnSeekBarChangeListener sl = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The reassigned id tells updateColor which channel of which color to change, and
				// the previews are then retinted from the updated shared colors.
				updateColor(seekBar.getId(),seekBar.getProgress());

				//预览视图更新
				pagebgView.setColorFilter(UXApplication.mBgXColor.getColor());
				pagebgView.invalidate();
				textbgView.setColorFilter(UXApplication.mTextXColor.getColor());
				textbgView.invalidate();
				

			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		};
		// 高位标明背景(0x10)或文字(0x20)，低位标明R(0x4)、G(0x2)、B(0x1)
		mBg_R.setId(0x0014);
		mBg_G.setId(0x0012);
		mBg_B.setId(0x0011);

		mText_R.setId(0x0024);
		mText_G.setId(0x0022);
		mText_B.setId(0x0021);
		
		// One listener serves all six bars, so the ids set above must stay in step with the cases
		// in updateColor.
		mBg_R.setOnSeekBarChangeListener(sl);
		mBg_G.setOnSeekBarChangeListener(sl);
		mBg_B.setOnSeekBarChangeListener(sl);

		mText_R.setOnSeekBarChangeListener(sl);
		mText_G.setOnSeekBarChangeListener(sl);
		mText_B.setOnSeekBarChangeListener(sl);
		
		if (btn_apply != null) {
			btn_apply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//apply color
					mDialog.dismiss();
					saveColor();
					
				}
			});
		}
		if (btn_cancel != null) {
			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//cancel color
					resetXColor();
					saveColor();
					mDialog.cancel();
					
				}
			});
		}
	}
	

	
	private void saveColor() {
		SharedPreferences settings = getContext().getSharedPreferences(
				SETTING_INFOS, Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = settings.edit();

		localEditor.putInt(PAGECOOLOR_R,(UXApplication.mBgXColor.getColor()&0x00ff0000)>>16);
		localEditor.putInt(PAGECOOLOR_G,(UXApplication.mBgXColor.getColor()&0x0000ff00)>>8);
		localEditor.putInt(PAGECOOLOR_B,(UXApplication.mBgXColor.getColor()&0x000000ff));

		localEditor.putInt(TEXTCOLOR_R,(UXApplication.mTextXColor.getColor()&0x00ff0000)>>16);
		localEditor.putInt(TEXTCOLOR_G,(UXApplication.mTextXColor.getColor()&0x0000ff00)>>8);
		localEditor.putInt(TEXTCOLOR_B,(UXApplication.mTextXColor.getColor()&0x000000ff));

		localEditor.commit();
	}
	
	void updateColor(int id,int progress)
	{

		// Ids not listed here are ignored, leaving both colors unchanged.
		switch(id)
		{
		case 0x0014:
			UXApplication.mBgXColor.setR(progress);
			break;
		case 0x0012:
			UXApplication.mBgXColor.setG(progress);
			break;
		case 0x0011:
			UXApplication.mBgXColor.setB(progress);
			break;
			
		case 0x0024:
			UXApplication.mTextXColor.setR(progress);
			break;
		case 0x0022:
			UXApplication.mTextXColor.setG(progress);
			break;
		case 0x0021:
			UXApplication.mTextXColor.setB(progress);
			break;
		}
	}
	
	/**
	 * Static, so it can be called without a dialog; it sets the shared colors to the same values
	 * UXApplication starts with and marks them as defaults.
	 */
	public static void resetXColor() {
		mIsDefault = true;
		UXApplication.mBgXColor.setC(0xfffff4d8);
		UXApplication.mTextXColor.setC(0xff000000);
	}
}
