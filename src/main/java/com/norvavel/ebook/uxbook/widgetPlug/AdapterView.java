package com.norvavel.ebook.uxbook.widgetPlug;

import android.view.View;

/**
 * A view of adapter items, as the app's own widgets hand it to their listeners.
 */
public interface AdapterView<T> {

	interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}
}
