/*
 * Loads cover images for four books off the UI thread and adds them to a table row as clickable
 * image buttons. setBooksValues collects the first four image URLs and starts LoadImageTask. The
 * task's background step fetches each bitmap, adds ImageFilter's reflection and scales it to the
 * row dimension resources. Its UI-thread step pairs each drawable with its book through
 * BookUtils.setImageButton and adds the button to trbooks. The inner task reads this object's
 * fields, so the five-argument constructor must run before setBooksValues.
 */
package com.norvavel.ebook.uxbook.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;

import com.norvavel.ebook.uxbook.R;
import com.norvavel.ebook.uxbook.data.Book;

import java.util.List;
import java.util.Vector;

public class LoadBookImage {
	public static final String TAG = "LoadBookImage";
	/**
	 * Filled by onPostExecute with one button per book, in list order; entries stay null until the
	 * task finishes.
	 */
	public ImageView[] ibs = new ImageView[4];
	Vector<BitmapDrawable> images=new Vector<BitmapDrawable>();
	Context ctx;
	View.OnClickListener onClickListener;
	List<Book> books;
	TableRow trbooks;
	private List<Integer> displays=null;
	public LoadBookImage() {
	}
	public LoadBookImage(Context ctx,View.OnClickListener onClickListener,List<Book> books,TableRow trbooks,List<Integer> displays) {
		this.ctx=ctx;
		this.onClickListener=onClickListener;
		this.books=books;
		this.trbooks = trbooks;
		this.displays=displays;
	}
	/**
	 * Scales each axis on its own, so the result is exactly w by h and the aspect ratio is not
	 * kept: a 200x300 bitmap asked for 100x100 gets factors 0.5 and about 0.333. A null bitmap
	 * gives null.
	 */
	public static BitmapDrawable resizeImage(Bitmap bitmap, int w, int h) {
		if(bitmap==null){
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) w) / width;
		float scaleHeight = ((float) h) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,height, matrix, true);
		return new BitmapDrawable(resizedBitmap);
	}
	
	public void setBooksValues(Context ctx) {
		String[] imageurl = new String[4];
		// A non-empty list must hold at least four books or get(i) throws; with a null or empty
		// list all four URLs stay null and the task still runs.
		if(books!=null&&!books.isEmpty()){
			for (int i = 0; i < 4; i++) {
				imageurl[i]=books.get(i).imageURL;
			}
		}
		LoadImageTask loadtask=new LoadImageTask(ctx);
		Log.d(TAG, "new LoadImageTask");
		loadtask.execute(imageurl);
	}
	private class LoadImageTask extends AsyncTask<String, Object, Vector<BitmapDrawable>> {
		Context ctx;
		private Vector<BitmapDrawable> mLoadedImages=new Vector<BitmapDrawable>();
		LoadImageTask(Context ctx) {
			this.ctx=ctx;
		}
		@Override
		protected Vector<BitmapDrawable> doInBackground(String... params) {
			int width= (int) ctx.getResources().getDimension(R.dimen.rowwidth);
			int height= (int) ctx.getResources().getDimension(R.dimen.rowheight);
			// An exception for one URL adds a null entry, so each image keeps its book's position
			// in the result.
			for(int i=0;i<params.length;i++){
				try{
					Bitmap bitmap=BookUtils.returnBitMap(ctx, params[i]);
					ImageFilter imagefilter=new ImageFilter(ctx,bitmap);
					mLoadedImages.add(resizeImage(imagefilter.createReflectedBitmap(),width, height));
				}
				catch(Exception e){
					e.printStackTrace();
					mLoadedImages.add(null);
				}
			}
			return mLoadedImages;
		}
		@Override
		protected void onPostExecute(Vector<BitmapDrawable> result) {
			super.onPostExecute(result);
			// Reads four results by index, which relies on doInBackground adding one entry per
			// URL; books must again hold at least four entries.
			if(result!=null&&!result.isEmpty()&&books!=null&&!books.isEmpty()){
				int width= (int) ctx.getResources().getDimension(R.dimen.rowwidth);
				int height= (int) ctx.getResources().getDimension(R.dimen.rowheight);
				for(int i=0;i<4;i++){
					Drawable d = result.get(i);
					ibs[i] = BookUtils.setImageButton(books.get(i), d,onClickListener, ctx);
					Log.d(TAG, ibs[i].getTag().toString());
					// displays needs at least two entries. The exact pairs 320/480 and 240/320 get
					// fixed sizes with weight 1 so the buttons share the row; any other pair, or a
					// null list, uses the row dimension resources.
					if(displays!=null&&displays.get(0) == 320&&displays.get(1) == 480){
						trbooks.addView(ibs[i], new TableRow.LayoutParams(60,80,1.0f));
					}else if(displays!=null&&displays.get(0) == 240&&displays.get(1) == 320){
						ibs[i].setAdjustViewBounds(true);
						trbooks.addView(ibs[i],new TableRow.LayoutParams(20,60,1.0f));
					}else{
					trbooks.addView(ibs[i], new TableRow.LayoutParams(width, height));
					}
				}
			}
			Log.d("loadImagetask", "after onPostExecute");
		}
	}
}
