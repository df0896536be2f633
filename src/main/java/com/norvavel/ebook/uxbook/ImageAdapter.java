/*
 * Feeds a Gallery with cover images from a list of drawables that the caller supplies, building
 * one fixed-size ImageView per position. When the list is null or empty, the adapter reports 15
 * slots and hands out blank views and null items, so the Gallery still shows a row of
 * placeholders. The list can be swapped with setBitmapDrawable or emptied with clear. Either way,
 * notifyDataSetChanged must follow so the Gallery reads the new count.
 */
package com.norvavel.ebook.uxbook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.norvavel.ebook.uxbook.utility.Log;

import java.util.List;
import java.util.Vector;

public class ImageAdapter extends BaseAdapter {     
    static String TAG = "ImageAdapter";  
    /**
     * Null and empty mean the same thing to every method below: placeholder mode.
     */
    List<Drawable> result;
    private Context context;     
    
    public ImageAdapter(Context c) {     
        context = c;     
    }    
    
    /**
     * The list is kept by reference, so clear() also empties the caller's list.
     */
    public ImageAdapter(Context context,Vector<Drawable> ns) {
    	this.context = context;
    	this.result = ns;
    }
    
    public void setBitmapDrawable(List<Drawable> ns)
    {
    	this.result = ns;
    }
    /**
     * May return true while getCount reports 15 placeholder slots.
     */
    public boolean isEmpty()
    {
    	return (result == null || result.isEmpty());
    }
    
    public void clear()
    {
    	// The null check keeps clear from throwing when no list was ever set.
    	if (result != null && !result.isEmpty())
    	    result.clear();
    }
    
    @Override     
    public int getCount() {     
    	// without images, a fixed number of empty slots is shown
    	if ( result == null || result.isEmpty()) {
    		return 15;
    	}
    	else {
    		return result.size();  
    	}
    }     
     
    @Override     
    public Object getItem(int position) {     
    	// Placeholder slots have no item, so a Gallery click on one of the 15 blank slots receives
    	// null.
    	if ( result == null || result.isEmpty() ) {
			return null;
		}
		else {
			// The modulo only matters if position exceeds the list size; getView does no such
			// wrap.
			return result.get(position % result.size());
		}
    }     
     
    @Override     
    public long getItemId(int position) {     
        // The position doubles as the id, e.g. slot 3 has id 3, so ids follow positions rather
        // than drawables.
        return position;     
    }     
    
    @Override     
    public View getView(int position, View convertView, ViewGroup parent) {  
        // A new view is built each call; convertView is not reused.
        ImageView im = new ImageView(context);    
        Log.d(TAG, "++++++++++++++" + position + "++++++++++++++");
        // Placeholder slots get a blank view with default layout params.
        if ( result == null || result.isEmpty() ) {
        	
        }
        else
        {
             // A null entry falls back to the nopicture resource, which is still sized and scaled
             // like a real cover below.
             if ( result.get(position) == null ) {
                 im.setImageResource(R.drawable.nopicture);   
             }
             else {
                 im.setImageDrawable(result.get(position));   
             }
             // Fixed 100x135 in raw pixels, not scaled by screen density.
             im.setLayoutParams(new Gallery.LayoutParams(100, 135));     
             // FIT_XY stretches every cover to exactly 100x135, ignoring its aspect ratio.
             im.setScaleType(ImageView.ScaleType.FIT_XY);     
        }
        return im;
           
    }     
    
    /**
     * Call after setBitmapDrawable or clear so the Gallery re-reads getCount.
     */
    public void notifyDataSetChanged() {
    	super.notifyDataSetChanged();
    }
}
