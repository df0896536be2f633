package com.norvavel.ebook.uxbook.widgetPlug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * The platform's Gallery, reporting its clicks to the app's own listener.
 */
public class GalleryPlug extends Gallery implements AdapterView<SpinnerAdapter> {

	public GalleryPlug(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View view,
					int position, long id) {
				listener.onItemClick(GalleryPlug.this, view, position, id);
			}
		});
	}
}
