/*
 * Mutable ARGB color stored as one int in mColor. Each instance setter clamps its channel to
 * 0..255, replaces just that byte and returns the new value. The static setX variants do the same
 * to a passed-in int and leave every instance untouched.
 */
package com.norvavel.ebook.uxbook.settings;

import android.graphics.Color;

import com.norvavel.ebook.uxbook.utility.Log;

public class XColor extends Color{
	
	private static String mTag = "XColor";
	
	private int mColor;
	
	public XColor(){
		
	}
	
	public XColor(int c){
		mColor=c;
	}

	public int setC(int c) { 
		mColor = c;
		return mColor;
	}

	public int getColor(){
		return mColor;
	}
	
	public int setA(int a){
		// Alpha is the top byte, so 255 << 24 yields a negative int, which is the normal form for
		// opaque colors.
		int xA = (a < 0 ? 0 : (a > 255 ? 255 : a)) << 24;
		int xC = mColor & 0xffffff;
		//把透明色A定义为高8位
		mColor = xA | xC;
		
		return mColor;
	}
	
	public int setR(int r){
		Log.d(mTag,":setR: mColor = "+Integer.toHexString(mColor)+" "+"r = "+Integer.toHexString(r));

		if(r<0){
			r = 0;
		}
		
		if(r>255){
			r = 255;
		}
		
	    // Example: setR(0x12) on 0xfffff4d8 keeps 0xff00f4d8 after masking and ORs in 0x00120000,
	    // giving 0xff12f4d8; setR(300) is clamped to 255 first.
	    int xR = (r & 0xff) << 16;
	    int xC = mColor & 0xff00ffff;
	    mColor = xR | xC;
	    
		Log.d(mTag,":setR: mColor = "+Integer.toHexString(mColor)+" "+"r = "+Integer.toHexString(r));

	    return mColor;
	}
	
	public int setG(int g){
		Log.d(mTag,":setG: mColor = "+Integer.toHexString(mColor)+" "+"g = "+Integer.toHexString(g));
		if(g<0){
			g = 0;
		}
		if(g>255){
			g = 255;
		}
		int xG = (g & 0xff) << 8;
		int xC = mColor & 0xffff00ff;
		mColor = xG | xC;
		
		Log.d(mTag,":setG: mColor = "+Integer.toHexString(mColor)+" "+"g = "+Integer.toHexString(g));
	    return mColor;
	}
	
	public int setB(int b){
		Log.d(mTag,":setB: mColor = "+Integer.toHexString(mColor)+" "+"b = "+Integer.toHexString(b));
		if(b<0){
			b = 0;
		}
		if(b>255){
			b = 255;
		}

		int xB = (b & 0xff);
		int xC = mColor & 0xffffff00;
		mColor = xB | xC;
		Log.d(mTag,":setB: mColor = "+Integer.toHexString(mColor)+" "+"b = "+Integer.toHexString(b));

	    return mColor;
	}
	
	
	//static methods
	public static int setXA(int color,int a){
		int xA = (a < 0 ? 0 : (a > 255 ? 255 : a)) << 24;
		int xC = color & 0xffffff;
		//把透明色A定义为高8位
		return xA | xC;
	}
	
	public static int setXR(int color,int r){
	    // Same clamp-and-replace as setR but on a caller-supplied color and without logging; for
	    // example, setXR(0xff000000, -5) clamps to 0 and returns 0xff000000.
	    int xR = (r < 0 ? 0 : (r > 255 ? 255 : r)) << 16;
	    int xC = color & 0xff00ffff;
	    return xR | xC;
	}
	
	public static int setXG(int color,int g){
		int xG = (g < 0 ? 0 : (g > 255 ? 255 : g)) << 8;
		int xC = color & 0xffff00ff;
	    return xG | xC;
	}
	
	public static int setXB(int color,int b){
		int xB = (b < 0 ? 0 : (b > 255 ? 255 : b));
		int xC = color & 0xffffff00;
	    return xB | xC;
	}
	
	
	
}
